/*
 * Adapts a family of regional search sites, each picked by a string key such as "Live.de" or
 * "search.msn.co.uk", to the ranking tool's search-engine interfaces. It builds query URLs, reads
 * the reported result count, pulls result links out of returned HTML and finds the next-page link.
 * The constructor fills tables keyed by engine name: icon paths, language/country/category
 * properties, base hosts and sponsored-section headings. It also fills a static table that maps a
 * country to a count pattern, and almost every method branches on the key and reads these tables.
 * Paging keeps state: ExtractURLsFromPage stores the next link in mNextPageURL and GetQueryURL
 * with a nonzero page number replays it, so one instance must fetch pages in order. Regular
 * expressions are compiled on first use and cached in static fields that all instances share.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * The methods ending in 1 take a composite name that the inherited helpers split into a plain key
 * and an option; the other public methods expect a plain key already registered by the
 * constructor.
 */
public class MSN extends SearchEngine
    implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISearchEngine3, ISubmitter, ISearchEngine4, ISearchEngineBan, IUserAgent
{

    /**
     * Registers every engine key in two tables, an icon path in mImagePaths and a
     * SearchEngineProperties entry in mProperties. Later methods read both by the same key, so a
     * new engine needs an entry in each. The property getters dereference the lookup directly, so
     * they cannot serve a key that has no properties entry. InitHashRegEx at the start rebuilds
     * the static count-pattern table, and InitMsnHash at the end fills the base-host and
     * sponsored-heading maps that GetQueryURL, GetNext and GetURLsFromPage read.
     */
    public MSN()
    {
        // Both maps are created here because InitMsnHash, the last step of the constructor, writes
        // into them.
        mCountryURLHash = new HashMap();
        mSponsoredHash = new HashMap();
        InitHashRegEx();
        // Every key put into mImagePaths also becomes an entry of GetSubSearchEngineList, so
        // adding a key here exposes it as a selectable engine.
        mImagePaths.put("MSN", "com/evdevel/awebrank/searchengine/msn.gif");
        mImagePaths.put("MSN.Arabic", "com/evdevel/awebrank/searchengine/msn.gif");
        mImagePaths.put("MSN.beta", "com/evdevel/awebrank/searchengine/msn.gif");
        mImagePaths.put("search.msn.at", "com/evdevel/awebrank/searchengine/at.gif");
        mImagePaths.put("search.fr.msn.be", "com/evdevel/awebrank/searchengine/be.gif");
        mImagePaths.put("search.msn.be", "com/evdevel/awebrank/searchengine/be.gif");
        mImagePaths.put("search.msn.de", "com/evdevel/awebrank/searchengine/de.gif");
        mImagePaths.put("search.fr.msn.ch", "com/evdevel/awebrank/searchengine/fr.gif");
        mImagePaths.put("search.msn.ch", "com/evdevel/awebrank/searchengine/ch.gif");
        mImagePaths.put("search.msn.co.il", "com/evdevel/awebrank/searchengine/il.gif");
        mImagePaths.put("search.msn.com.br", "com/evdevel/awebrank/searchengine/br.gif");
        mImagePaths.put("search.msn.nl", "com/evdevel/awebrank/searchengine/nl.gif");
        mImagePaths.put("search.msn.no", "com/evdevel/awebrank/searchengine/no.gif");
        mImagePaths.put("search.msn.co.uk", "com/evdevel/awebrank/searchengine/uk.gif");
        mImagePaths.put("ca.search.msn.com", "com/evdevel/awebrank/searchengine/ca.gif");
        mImagePaths.put("search.t1msn.com.mx", "com/evdevel/awebrank/searchengine/mx.gif");
        mImagePaths.put("MSN.sponsored.mx", "com/evdevel/awebrank/searchengine/mx.gif");
        mImagePaths.put("search.latam.yupimsn.com", "com/evdevel/awebrank/searchengine/msn.gif");
        mImagePaths.put("search.msn.co.in", "com/evdevel/awebrank/searchengine/in.gif");
        mImagePaths.put("search.msn.it", "com/evdevel/awebrank/searchengine/it.gif");
        mImagePaths.put("search.msn.fr", "com/evdevel/awebrank/searchengine/fr.gif");
        mImagePaths.put("search.msn.fi", "com/evdevel/awebrank/searchengine/fi.gif");
        mImagePaths.put("search.msn.es", "com/evdevel/awebrank/searchengine/es.gif");
        mImagePaths.put("search.msn.dk", "com/evdevel/awebrank/searchengine/dk.gif");
        mImagePaths.put("search.xtramsn.co.nz", "com/evdevel/awebrank/searchengine/nz.gif");
        mImagePaths.put("search.ninemsn.com.au", "com/evdevel/awebrank/searchengine/au.gif");
        mImagePaths.put("search.msn.co.za", "com/evdevel/awebrank/searchengine/za.gif");
        mImagePaths.put("search.msn.com.tw", "com/evdevel/awebrank/searchengine/tw.gif");
        mImagePaths.put("search.msn.com.sg", "com/evdevel/awebrank/searchengine/sg.gif");
        mImagePaths.put("search.msn.com.my", "com/evdevel/awebrank/searchengine/my.gif");
        mImagePaths.put("search.msn.co.kr", "com/evdevel/awebrank/searchengine/cr.gif");
        mImagePaths.put("search.msn.co.jp", "com/evdevel/awebrank/searchengine/jp.gif");
        mImagePaths.put("search.msn.com.hk", "com/evdevel/awebrank/searchengine/hk.gif");
        mImagePaths.put("MSN.ie", "com/evdevel/awebrank/searchengine/ie.gif");
        mImagePaths.put("MSN.beta.uk", "com/evdevel/awebrank/searchengine/uk.gif");
        mImagePaths.put("MSN.sponsored", "com/evdevel/awebrank/searchengine/msn.gif");
        mImagePaths.put("MSN.sponsored.de", "com/evdevel/awebrank/searchengine/de.gif");
        mImagePaths.put("MSN.sponsored.fr", "com/evdevel/awebrank/searchengine/fr.gif");
        mImagePaths.put("MSN.sponsored.uk", "com/evdevel/awebrank/searchengine/uk.gif");
        mImagePaths.put("MSN.sponsored.it", "com/evdevel/awebrank/searchengine/it.gif");
        mImagePaths.put("MSN.sponsored.at", "com/evdevel/awebrank/searchengine/at.gif");
        mImagePaths.put("MSN.sponsored.au", "com/evdevel/awebrank/searchengine/au.gif");
        mImagePaths.put("MSN.sponsored.es", "com/evdevel/awebrank/searchengine/es.gif");
        mImagePaths.put("MSN.sponsored.mx", "com/evdevel/awebrank/searchengine/mx.gif");
        mImagePaths.put("Live.com", "com/evdevel/awebrank/searchengine/msn.gif");
        mImagePaths.put("search.msn.com.cn", "com/evdevel/awebrank/searchengine/cn.gif");
        // Each language and country array holds one element, and the getters' callers in this
        // class only ever read index 0.
        String language[] = {
            "en"
        };
        String country[] = {
            "us"
        };
        // Arguments are country array, language array, category, then two flags. The plain engines
        // use category "gen" and the sponsored variants below use "ppp".
        mProperties.put("MSN", new SearchEngineProperties(country, language, "gen", false, false));
        language = (new String[] {
            "de"
        });
        country = (new String[] {
            "at"
        });
        mProperties.put("search.msn.at", new SearchEngineProperties(country, language, "gen", false, false));
        // languageFr is shared by several entries. For search.msn.fr and MSN.sponsored.fr it is
        // also passed as the country array, so their country reads as "fr" and their mkt value
        // becomes fr-fr.
        String languageFr[] = {
            "fr"
        };
        country = (new String[] {
            "be"
        });
        mProperties.put("search.fr.msn.be", new SearchEngineProperties(country, languageFr, "gen", false, false));
        language = (new String[] {
            "nl"
        });
        country = (new String[] {
            "be"
        });
        mProperties.put("search.msn.be", new SearchEngineProperties(country, language, "gen", false, false));
        language = (new String[] {
            "de"
        });
        country = (new String[] {
            "de"
        });
        mProperties.put("search.msn.de", new SearchEngineProperties(country, language, "gen", false, false));
        String country2[] = {
            "ch"
        };
        mProperties.put("search.fr.msn.ch", new SearchEngineProperties(country2, languageFr, "gen", false, false));
        language = (new String[] {
            "de"
        });
        country = (new String[] {
            "ch"
        });
        mProperties.put("search.msn.ch", new SearchEngineProperties(country, language, "gen", false, false));
        language = (new String[] {
            "iw"
        });
        country = (new String[] {
            "il"
        });
        mProperties.put("search.msn.co.il", new SearchEngineProperties(country, language, "gen", false, false));
        language = (new String[] {
            "pt"
        });
        country = (new String[] {
            "br"
        });
        mProperties.put("search.msn.com.br", new SearchEngineProperties(country, language, "gen", false, false));
        language = (new String[] {
            "nl"
        });
        country = (new String[] {
            "nl"
        });
        mProperties.put("search.msn.nl", new SearchEngineProperties(country, language, "gen", false, false));
        language = (new String[] {
            "no"
        });
        country = (new String[] {
            "no"
        });
        mProperties.put("search.msn.no", new SearchEngineProperties(country, language, "gen", false, false));
        language = (new String[] {
            "en"
        });
        country = (new String[] {
            "uk"
        });
        // search.msn.co.uk is the only entry in this block with both flags true. GetQueryURL
        // builds its mkt value from the language plus -gb rather than from the country code "uk".
        mProperties.put("search.msn.co.uk", new SearchEngineProperties(country, language, "gen", true, true));
        language = (new String[] {
            "en"
        });
        country = (new String[] {
            "ca"
        });
        mProperties.put("ca.search.msn.com", new SearchEngineProperties(country, language, "gen", true, false));
        language = (new String[] {
            "es"
        });
        country2 = (new String[] {
            "mx"
        });
        mProperties.put("search.t1msn.com.mx", new SearchEngineProperties(country2, language, "gen", false, false));
        // The sponsored Mexican entry shares its arrays with the plain one just above; only the
        // category differs.
        mProperties.put("MSN.sponsored.mx", new SearchEngineProperties(country2, language, "ppp", false, false));
        language = (new String[] {
            "es"
        });
        country = (new String[] {
            "latam"
        });
        mProperties.put("search.latam.yupimsn.com", new SearchEngineProperties(country, language, "gen", false, false));
        language = (new String[] {
            "en"
        });
        country = (new String[] {
            "in"
        });
        mProperties.put("search.msn.co.in", new SearchEngineProperties(country, language, "gen", false, false));
        language = (new String[] {
            "en"
        });
        country = (new String[] {
            "in"
        });
        mProperties.put("search.msn.co.in", new SearchEngineProperties(country, language, "gen", false, false));
        language = (new String[] {
            "it"
        });
        country = (new String[] {
            "it"
        });
        mProperties.put("search.msn.it", new SearchEngineProperties(country, language, "gen", false, false));
        // Country and language both come from languageFr here, as the note at the languageFr
        // declaration explains.
        mProperties.put("search.msn.fr", new SearchEngineProperties(languageFr, languageFr, "gen", false, false));
        language = (new String[] {
            "fi"
        });
        country = (new String[] {
            "fi"
        });
        mProperties.put("search.msn.fi", new SearchEngineProperties(country, language, "gen", false, false));
        language = (new String[] {
            "es"
        });
        country = (new String[] {
            "es"
        });
        mProperties.put("search.msn.es", new SearchEngineProperties(country, language, "gen", false, false));
        language = (new String[] {
            "da"
        });
        country = (new String[] {
            "dk"
        });
        mProperties.put("search.msn.dk", new SearchEngineProperties(country, language, "gen", false, false));
        language = (new String[] {
            "en"
        });
        country = (new String[] {
            "nz"
        });
        mProperties.put("search.xtramsn.co.nz", new SearchEngineProperties(country, language, "gen", true, false));
        language = (new String[] {
            "en"
        });
        country = (new String[] {
            "au"
        });
        mProperties.put("search.ninemsn.com.au", new SearchEngineProperties(country, language, "gen", true, false));
        language = (new String[] {
            "en"
        });
        country = (new String[] {
            "za"
        });
        mProperties.put("search.msn.co.za", new SearchEngineProperties(country, language, "gen", false, false));
        language = (new String[] {
            "zh"
        });
        country = (new String[] {
            "tw"
        });
        mProperties.put("search.msn.com.tw", new SearchEngineProperties(country, language, "gen", false, false));
        language = (new String[] {
            "en"
        });
        country = (new String[] {
            "sg"
        });
        mProperties.put("search.msn.com.sg", new SearchEngineProperties(country, language, "gen", false, false));
        language = (new String[] {
            "en"
        });
        country = (new String[] {
            "my"
        });
        mProperties.put("search.msn.com.my", new SearchEngineProperties(country, language, "gen", false, false));
        language = (new String[] {
            "ko"
        });
        country = (new String[] {
            "kr"
        });
        mProperties.put("search.msn.co.kr", new SearchEngineProperties(country, language, "gen", false, false));
        language = (new String[] {
            "ja"
        });
        country = (new String[] {
            "jp"
        });
        mProperties.put("search.msn.co.jp", new SearchEngineProperties(country, language, "gen", false, false));
        language = (new String[] {
            "zh"
        });
        country = (new String[] {
            "hk"
        });
        mProperties.put("search.msn.com.hk", new SearchEngineProperties(country, language, "gen", false, false));
        language = (new String[] {
            "en"
        });
        country = (new String[] {
            "us"
        });
        mProperties.put("MSN.beta", new SearchEngineProperties(country, language, "gen", false, false));
        language = (new String[] {
            "en"
        });
        country = (new String[] {
            "ie"
        });
        mProperties.put("MSN.ie", new SearchEngineProperties(country, language, "gen", true, false));
        language = (new String[] {
            "en"
        });
        country = (new String[] {
            "uk"
        });
        mProperties.put("MSN.beta.uk", new SearchEngineProperties(country, language, "gen", true, false));
        language = (new String[] {
            "en"
        });
        country = (new String[] {
            "us"
        });
        // Sponsored keys are recognised in GetURLsFromPage by the text "sponsored" in their name,
        // not by this "ppp" category.
        mProperties.put("MSN.sponsored", new SearchEngineProperties(country, language, "ppp", false, false));
        language = (new String[] {
            "de"
        });
        country = (new String[] {
            "de"
        });
        mProperties.put("MSN.sponsored.de", new SearchEngineProperties(country, language, "ppp", false, false));
        mProperties.put("MSN.sponsored.fr", new SearchEngineProperties(languageFr, languageFr, "ppp", false, false));
        language = (new String[] {
            "en"
        });
        country = (new String[] {
            "uk"
        });
        mProperties.put("MSN.sponsored.uk", new SearchEngineProperties(country, language, "ppp", false, false));
        language = (new String[] {
            "it"
        });
        country = (new String[] {
            "it"
        });
        mProperties.put("MSN.sponsored.it", new SearchEngineProperties(country, language, "ppp", false, false));
        language = (new String[] {
            "de"
        });
        country = (new String[] {
            "at"
        });
        mProperties.put("MSN.sponsored.at", new SearchEngineProperties(country, language, "ppp", false, false));
        language = (new String[] {
            "en"
        });
        country = (new String[] {
            "au"
        });
        mProperties.put("MSN.sponsored.au", new SearchEngineProperties(country, language, "ppp", false, false));
        language = (new String[] {
            "es"
        });
        country = (new String[] {
            "es"
        });
        mProperties.put("MSN.sponsored.es", new SearchEngineProperties(country, language, "ppp", false, false));
        language = (new String[] {
            "ar"
        });
        country = (new String[] {
            "us"
        });
        // Arabic is registered with country "us", so its mkt value becomes ar-us.
        mProperties.put("MSN.Arabic", new SearchEngineProperties(country, language, "gen", false, false));
        String language2[] = {
            "en"
        };
        String country3[] = {
            "us"
        };
        mProperties.put("Live.com", new SearchEngineProperties(country3, language2, "gen", false, false));
        language = (new String[] {
            "zh-CN"
        });
        country = (new String[] {
            "cn"
        });
        // The language value is already "zh-CN". GetQueryURL and GetNext send it alone as mkt for
        // this key, without appending the country.
        mProperties.put("search.msn.com.cn", new SearchEngineProperties(country, language, "gen", false, false));
        // Calls with two flags go to an AddSubSearchEngine overload inherited from SearchEngine;
        // calls with three flags go to the overload defined below.
        AddSubSearchEngine("Live.com.sponsored", "com/evdevel/awebrank/searchengine/msn.gif", "en", "us", false, false, "ppp");
        AddSubSearchEngine("Live.de", "com/evdevel/awebrank/searchengine/de.gif", "de", "de", true, true, true, "gen");
        AddSubSearchEngine("Live.es", "com/evdevel/awebrank/searchengine/es.gif", "es", "es", true, true, true, "gen");
        AddSubSearchEngine("Live.it", "com/evdevel/awebrank/searchengine/it.gif", "it", "it", true, true, true, "gen");
        AddSubSearchEngine("Live.nl", "com/evdevel/awebrank/searchengine/nl.gif", "nl", "nl", true, true, true, "gen");
        AddSubSearchEngine("Live.uk", "com/evdevel/awebrank/searchengine/uk.gif", "en", "uk", true, false, "gen");
        AddSubSearchEngine("Live.be", "com/evdevel/awebrank/searchengine/be.gif", "nl", "be", true, true, true, "gen");
        AddSubSearchEngine("Live.jp", "com/evdevel/awebrank/searchengine/jp.gif", "ja", "jp", false, true, "gen");
        AddSubSearchEngine("Live.pt", "com/evdevel/awebrank/searchengine/pt.gif", "pt", "pt", true, true, true, "gen");
        AddSubSearchEngine("Live.products", "com/evdevel/awebrank/searchengine/msn.gif", "en", "us", false, false, "gen");
        AddSubSearchEngine("MSN.tr", "com/evdevel/awebrank/searchengine/tr.gif", "tr", "tr", true, true, true, "gen");
        AddSubSearchEngine("MSN.cz", "com/evdevel/awebrank/searchengine/cz.gif", "cs", "cz", false, false, "gen");
        AddSubSearchEngine("MSN.ru", "com/evdevel/awebrank/searchengine/ru.gif", "ru", "ru", true, true, true, "gen");
        AddSubSearchEngine("MSN.ar", "com/evdevel/awebrank/searchengine/ar.gif", "es", "ar", true, true, true, "gen");
        AddSubSearchEngine("MSN.sponsored.ca", "com/evdevel/awebrank/searchengine/ca.gif", "en", "ca", true, false, "ppp");
        AddSubSearchEngine("Live.ch.fr", "com/evdevel/awebrank/searchengine/ch.gif", "fr", "ch", true, true, true, "gen");
        // MSN.Mobile is the only key with category "mobile". GetQueryURL gives it its own results
        // path.
        AddSubSearchEngine("MSN.Mobile", "com/evdevel/awebrank/searchengine/msn.gif", "en", "us", false, false, "mobile");
        AddSubSearchEngine("search.msn.se", "com/evdevel/awebrank/searchengine/se.gif", "sv", "se", true, true, true, "gen");
        AddSubSearchEngine("MSN.beta.it", "com/evdevel/awebrank/searchengine/it.gif", "it", "it", true, true, true, "gen");
        AddSubSearchEngine("fr.ca.search.msn.com", "com/evdevel/awebrank/searchengine/ca.gif", "fr", "ca", true, true, true, "gen");
        AddSubSearchEngine("Live.fr", "com/evdevel/awebrank/searchengine/fr.gif", "fr", "fr", true, true, true, "gen");
        AddSubSearchEngine("search.live.com", "com/evdevel/awebrank/searchengine/sv.gif", "sv", "se", true, true, true, "gen");
        // Runs last, after both hash maps exist, and fills them with base hosts and sponsored
        // headings.
        InitMsnHash();
    }

    /**
     * Registers one key with a single-language, single-country entry and all three search flags. A
     * key that is already present has both its icon path and its properties overwritten.
     */
    protected void AddSubSearchEngine(String seName, String imagePath, String language, String country, boolean searchInCountry, boolean searchInLanguage, boolean searchInCountryAndLanguage, String category)
    {
        mImagePaths.put(seName, imagePath);
        String l[] = {
            language
        };
        String c[] = {
            country
        };
        mProperties.put(seName, new SearchEngineProperties(c, l, category, searchInCountry, searchInLanguage, searchInCountryAndLanguage));
    }

    /**
     * Passes both tables filled by the constructor to the inherited InitCountryLanguage.
     */
    public void Init()
    {
        InitCountryLanguage(mImagePaths, mProperties);
    }

    /**
     * Splits the composite name with GetSearchEngineNameAndSearchOption. If that yields null, the
     * name is used as is with option 0, which in most per-engine branches of GetQueryURL adds no
     * filter parameters. The result is not aligned with paged URLs, because false is passed for
     * consistentWithGetQueryPageN.
     */
    public URL GetQueryURL1(Query query, int pnr, String searchEngineName)
        throws MalformedURLException, UnsupportedEncodingException
    {
        com.evdevel.awebrank.searchengine.SearchEngine.SENameOption seNameOption = GetSearchEngineNameAndSearchOption(searchEngineName);
        return GetQueryURL(query, pnr, seNameOption != null ? seNameOption.mSEName : searchEngineName, seNameOption != null ? seNameOption.mOption : 0, false);
    }

    /**
     * Same name splitting as GetQueryURL1, but it builds a URL for page pnr through
     * GetQueryURLForPageN, which asks for a URL consistent with the paged form.
     */
    public URL GetQueryURLForPageN1(Query query, int pnr, String searchEngineName)
        throws MalformedURLException, UnsupportedEncodingException
    {
        com.evdevel.awebrank.searchengine.SearchEngine.SENameOption seNameOption = GetSearchEngineNameAndSearchOption(searchEngineName);
        return GetQueryURLForPageN(query, pnr, seNameOption != null ? seNameOption.mSEName : searchEngineName, seNameOption != null ? seNameOption.mOption : 0);
    }

    /**
     * The composite name is reduced to its plain key by GetSearchEngineName before delegating. The
     * same holds for the two methods below.
     */
    public String GetNext1(String page, String searchEngineName)
        throws Exception
    {
        return GetNext(page, GetSearchEngineName(searchEngineName));
    }

    public String ExtractResultsFromPage1(String page, String searchEngineName)
        throws Exception
    {
        return ExtractResultsFromPage(page, GetSearchEngineName(searchEngineName));
    }

    public void GetURLsFromPage1(String page, ArrayList resultsList, String searchEngineName)
        throws Exception
    {
        GetURLsFromPage(page, resultsList, GetSearchEngineName(searchEngineName));
    }

    /**
     * GetDisplayName1 builds the base label, and the inherited AddLanguageCountryToDisplayName
     * decorates it using the first language and first country registered for the key.
     */
    public String GetDisplayName(String searchEngineName)
    {
        return AddLanguageCountryToDisplayName(GetDisplayName1(searchEngineName), searchEngineName, GetLanguage(searchEngineName)[0], GetCountry(searchEngineName)[0]);
    }

    /**
     * The checks run top to bottom and the first match returns, so order decides the label. Exact
     * checks such as "MSN.beta" come before the prefix checks for MSN.beta.uk and MSN.beta.it, and
     * every key that starts with MSN.sponsored is caught before the generic fallback.
     */
    public String GetDisplayName1(String searchEngineName)
    {
        if (searchEngineName.equals("Live.com"))
            return "Live";
        if (searchEngineName.equals("Live.com.sponsored"))
            return "Live Sponsored Results";
        // Each regional Live key maps to the two-argument GetDisplayName with base "Live" and the
        // key's country; for example "Live.de" gives GetDisplayName("Live", "de").
        if (searchEngineName.startsWith("Live.fr") || searchEngineName.startsWith("search.live.com"))
            return GetDisplayName("Live", GetCountry(searchEngineName)[0]);
        if (searchEngineName.startsWith("Live.de"))
            return GetDisplayName("Live", GetCountry(searchEngineName)[0]);
        if (searchEngineName.startsWith("Live.es"))
            return GetDisplayName("Live", GetCountry(searchEngineName)[0]);
        if (searchEngineName.startsWith("Live.it"))
            return GetDisplayName("Live", GetCountry(searchEngineName)[0]);
        if (searchEngineName.startsWith("Live.nl"))
            return GetDisplayName("Live", GetCountry(searchEngineName)[0]);
        if (searchEngineName.startsWith("Live.uk"))
            return GetDisplayName("Live", GetCountry(searchEngineName)[0]);
        if (searchEngineName.startsWith("Live.be") || searchEngineName.startsWith("Live.ch.fr"))
            return GetDisplayName("Live", GetCountry(searchEngineName)[0]);
        if (searchEngineName.startsWith("Live.jp"))
            return GetDisplayName("Live", GetCountry(searchEngineName)[0]);
        if (searchEngineName.startsWith("Live.pt"))
            return GetDisplayName("Live", GetCountry(searchEngineName)[0]);
        if (searchEngineName.equals("Live.products"))
            return "Live Products";
        if (searchEngineName.startsWith("MSN.tr"))
            return GetDisplayName("MSN", GetCountry(searchEngineName)[0]);
        if (searchEngineName.startsWith("search.xtramsn.co.nz"))
            return GetDisplayName("MSN", GetCountry(searchEngineName)[0]);
        // These labels join a fixed prefix with a localised name from the resource bundle, using
        // language.ar here, language.cs for MSN.cz below, and country.uk or country.it for the
        // beta keys.
        if (searchEngineName.startsWith("MSN.Arabic"))
        {
            ResourceBundle resourceBundle = GetResourceBundle();
            return (new StringBuffer()).append("MSN ").append(resourceBundle.getString("language.ar")).toString();
        }
        if (searchEngineName.startsWith("MSN.cz"))
        {
            ResourceBundle resourceBundle = GetResourceBundle();
            return (new StringBuffer()).append("MSN ").append(resourceBundle.getString("language.cs")).toString();
        }
        // Covers every key starting with MSN.sponsored, including MSN.sponsored.ca, which is added
        // by AddSubSearchEngine.
        if (searchEngineName.startsWith("MSN.sponsored"))
            return GetDisplayName("MSN Sponsored Results", GetCountry(searchEngineName)[0]);
        if (searchEngineName.equals("MSN.beta"))
            return "MSN Beta";
        if (searchEngineName.startsWith("MSN.beta.uk"))
        {
            ResourceBundle resourceBundle = GetResourceBundle();
            return (new StringBuffer()).append("MSN Beta ").append(resourceBundle.getString("country.uk")).toString();
        }
        if (searchEngineName.startsWith("MSN.beta.it"))
        {
            ResourceBundle resourceBundle = GetResourceBundle();
            return (new StringBuffer()).append("MSN Beta ").append(resourceBundle.getString("country.it")).toString();
        }
        if (searchEngineName.equals("MSN.Mobile"))
            return "MSN Mobile";
        // "MSN Engines" does not start with a space, so the else branch keeps the text before the
        // first space and engineBaseName becomes "MSN".
        String engineBaseName = null;
        if ("MSN Engines".startsWith(" "))
            engineBaseName = "MSN Engines".substring(1);
        else
            engineBaseName = "MSN Engines".substring(0, "MSN Engines".indexOf(" "));
        String country = GetCountry(searchEngineName)[0];
        String ret;
        // A key containing a dot, such as search.msn.de, is labelled through GetDisplayName("MSN",
        // country). A dotless key such as "MSN" is shown as the key itself.
        if (searchEngineName.indexOf(".") != -1)
            ret = GetDisplayName(engineBaseName, country);
        else
            ret = searchEngineName;
        // Countries ca, be and ch each have more than one registered language, so the localised
        // language name is appended to tell them apart. search.msn.be and search.fr.msn.be both
        // have country be, and they differ by language.nl versus language.fr. Canadian entries
        // also get a fixed bracketed suffix.
        if (country.compareTo("ca") == 0 || country.compareTo("be") == 0 || country.compareTo("ch") == 0)
        {
            ResourceBundle resourceBundle = GetResourceBundle();
            ret = (new StringBuffer()).append(ret).append(" ").append(resourceBundle.getString((new StringBuffer()).append("language.").append(GetLanguage(searchEngineName)[0]).toString())).toString();
            if (country.compareTo("ca") == 0)
                ret = (new StringBuffer()).append(ret).append(" ").append("(Sympatico)").toString();
        }
        return ret;
    }

    /**
     * Returns the category given at registration, for example "ppp" for MSN.sponsored.de. Like the
     * language, search-in-country and search-in-language getters, it needs a registered key
     * because the lookup is used without a null check.
     */
    public String GetCategory(String searchEngineName)
    {
        SearchEngineProperties properties = mProperties.get(searchEngineName);
        return properties.getCategory();
    }

    public String[] GetLanguage(String searchEngineName)
    {
        SearchEngineProperties properties = mProperties.get(searchEngineName);
        return properties.getLanguage();
    }

    /**
     * Only this getter checks for an unregistered key and returns null. Callers in this class
     * index the result with [0] directly.
     */
    public String[] GetCountry(String searchEngineName)
    {
        SearchEngineProperties properties = mProperties.get(searchEngineName);
        if (properties == null)
            return null;
        else
            return properties.getCountry();
    }

    public boolean GetSearchInCountry(String searchEngineName)
    {
        SearchEngineProperties properties = mProperties.get(searchEngineName);
        return properties.isSearchInCountry();
    }

    public boolean GetSearchInLanguage(String searchEngineName)
    {
        SearchEngineProperties properties = mProperties.get(searchEngineName);
        return properties.isSearchInLanguage();
    }

    /**
     * The list is built once, on the first call, from the keys of mImagePaths and then cached. Its
     * order is whatever keys() enumerates, and keys registered after that first call never appear
     * in it.
     */
    public ArrayList GetSubSearchEngineList()
    {
        if (mSubSearchEngineList == null)
        {
            mSubSearchEngineList = new ArrayList();
            for (Enumeration e = mImagePaths.keys(); e.hasMoreElements(); mSubSearchEngineList.add(e.nextElement()));
        }
        return mSubSearchEngineList;
    }

    /**
     * The option comes from the inherited GetSECountryLanguageOption for this engine and key.
     */
    public URL GetQueryURLForPageN(Query query, int pnr, String searchEngineName)
        throws MalformedURLException, UnsupportedEncodingException
    {
        int option = GetSECountryLanguageOption(this, searchEngineName);
        return GetQueryURLForPageN(query, pnr, searchEngineName, option);
    }

    /**
     * Builds the first-page URL with consistentWithGetQueryPageN set to true, then appends a
     * 1-based offset of the first result using a fixed step of 10. Page 0 is treated as page 1 and
     * gives first=1; page 3 gives (3-1)*10+1 = 21. A null base URL makes this return null.
     */
    public URL GetQueryURLForPageN(Query query, int pnr, String searchEngineName, int option)
        throws MalformedURLException, UnsupportedEncodingException
    {
        if (pnr == 0)
            pnr++;
        URL url = GetQueryURL(query, 0, searchEngineName, option, true);
        if (url == null)
            return null;
        String result = url.toString();
        result = (new StringBuffer()).append(result).append("&first=").append((pnr - 1) * 10 + 1).toString();
        return new URL(result);
    }

    /**
     * Uses kDefaultResultsPerPage, which is 10, as the page size for the inherited approximation.
     */
    public int GetPageAproximationForPosition(int position)
    {
        return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
    }

    public URL GetQueryURL(Query query, int pnr, String searchEngineName)
        throws MalformedURLException, UnsupportedEncodingException
    {
        int option = GetSECountryLanguageOption(this, searchEngineName);
        return GetQueryURL(query, pnr, searchEngineName, option, false);
    }

    /**
     * For pnr 0 the URL has three parts: a base host, a per-key path and query with optional
     * filter parameters chosen by option, and then the shared count and mkt parameters. For any
     * other pnr the link that ExtractURLsFromPage saved from the previous page is reused as is, so
     * pnr only picks between these two modes and its value is otherwise ignored.
     */
    public URL GetQueryURL(Query query, int pnr, String searchEngineName, int option, boolean consistentWithGetQueryPageN)
        throws MalformedURLException, UnsupportedEncodingException
    {
        // Every engine sends its query in UTF-8; MSN.Arabic says so with cp=65001.
        String textQuery = URLEncoder.encode(query.GetName(), "UTF-8");
        StringBuffer url = new StringBuffer("");
        if (pnr == 0)
        {
            String firstPartURL = (String)mCountryURLHash.get(searchEngineName);
            if (firstPartURL != null)
                url.append(firstPartURL);
            else
            if (searchEngineName.equals("search.ninemsn.com.au"))
                url.append("http://search.live.com");
            else
                url.append((new StringBuffer()).append("http://").append(searchEngineName).toString());
            // A separator is added only when missing, because some map values already end with a
            // slash and the relative paths below are appended directly.
            if (!url.toString().endsWith("/"))
                url.append("/");
            // Each branch matches one key or a small group, mostly by exact equality. A key not
            // listed falls through to the generic results path in the last else.
            if (searchEngineName.compareTo("search.msn.co.il") == 0)
                url.append((new StringBuffer()).append("search.aspx?q=").append(textQuery).toString());
            else
            if (searchEngineName.compareTo("MSN.Arabic") == 0)
            {
                url.append((new StringBuffer()).append("results.aspx?q=").append(textQuery).toString());
                url.append("&cp=65001&FORM=MSNH");
            } else
            if (searchEngineName.compareTo("MSN") == 0 || searchEngineName.compareTo("Live.com") == 0)
                url.append((new StringBuffer()).append("results.aspx?q=").append(textQuery).toString());
            else
            if (searchEngineName.equals("MSN.beta"))
                url.append((new StringBuffer()).append("results.aspx?FORM=SMCRT&q=").append(textQuery).toString());
            else
            if (searchEngineName.equals("MSN.tr"))
            {
                // Option 3 adds both rf=1 and lf=1, option 2 adds rf=1, option 1 adds lf=1, and
                // option 0 adds nothing. Most branches below use this same mapping.
                url.append((new StringBuffer()).append("/results.aspx?q=").append(textQuery).append("&go=&form=QBRE").toString());
                if (option == 3)
                    url.append("&rf=1&lf=1");
                else
                if (option == 2)
                    url.append("&rf=1");
                else
                if (option == 1)
                    url.append("&lf=1");
            } else
            if (searchEngineName.equals("fr.ca.search.msn.com"))
            {
                url.append((new StringBuffer()).append("results.aspx?q=").append(textQuery).append("&setlang=fr-CA&FORM=LTRE").toString());
                if (option == 3)
                    url.append("&lf=1&rf=1");
                else
                if (option == 1)
                    url.append("&lf=1");
                else
                if (option == 2)
                    url.append("&rf=1");
            } else
            if (searchEngineName.equals("Live.fr"))
            {
                url.append((new StringBuffer()).append("results.aspx?q=").append(textQuery).toString());
                if (option == 1)
                    url.append("&lf=1");
                else
                if (option == 2)
                    url.append("&rf=1");
                else
                if (option == 3)
                    url.append("&rf=1&lf=1");
            } else
            if (searchEngineName.equals("ca.search.msn.com") || searchEngineName.equals("MSN.sponsored.ca"))
            {
                // Both Canadian English keys share this branch. Only option 2 adds a filter, so
                // options 1 and 3 produce the same URL as option 0.
                url.append((new StringBuffer()).append("results.aspx?q=").append(textQuery).append("&setlang=en-CA&FORM=LTRE").toString());
                if (option == 2)
                    url.append("&rf=1");
            } else
            if (searchEngineName.equals("MSN.ie"))
                url.append((new StringBuffer()).append("results.aspx?q=").append(textQuery).append("&FORM=QBHP").toString());
            else
            if (searchEngineName.equals("search.ninemsn.com.au") || searchEngineName.equals("MSN.sponsored.au"))
            {
                // The Australian search and sponsored keys share this path; only option 2 adds
                // rf=1.
                url.append((new StringBuffer()).append("results.aspx?FORM=MSNH&v=1&RS=CHECKED&GO=GO&q=").append(textQuery).toString());
                if (option == 2)
                    url.append("&rf=1");
            } else
            if (searchEngineName.equals("search.msn.co.uk") || searchEngineName.startsWith("MSN.beta.uk"))
            {
                // Option 0 gets the short form. Every other option value gets the form with rf=1,
                // so options 1, 2 and 3 build the same URL here.
                if (option == 0)
                {
                    url.append("results.aspx?q=");
                    url.append(textQuery);
                    url.append("&FORM=QBRE");
                } else
                {
                    url.append("results.aspx?q=");
                    url.append(textQuery);
                    url.append("&go=Search&form=QBRE&rf=1");
                }
            } else
            if (searchEngineName.equals("Live.de"))
            {
                url.append((new StringBuffer()).append("results.aspx?q=").append(textQuery).toString());
                if (option == 1)
                    url.append("&lf=1");
                else
                if (option == 2)
                    url.append("&rf=1");
                else
                if (option == 3)
                    url.append("&rf=1&lf=1");
            } else
            if (searchEngineName.equals("Live.es"))
            {
                url.append((new StringBuffer()).append("results.aspx?q=").append(textQuery).toString());
                if (option == 1)
                    url.append("&lf=1");
                else
                if (option == 2)
                    url.append("&rf=1");
                else
                if (option == 3)
                    url.append("&rf=1&lf=1");
            } else
            if (searchEngineName.equals("Live.it"))
            {
                url.append((new StringBuffer()).append("results.aspx?q=").append(textQuery).toString());
                if (option == 1)
                    url.append("&lf=1");
                else
                if (option == 2)
                    url.append("&rf=1");
                else
                if (option == 3)
                    url.append("&rf=1&lf=1");
            } else
            if (searchEngineName.equals("Live.nl"))
            {
                url.append((new StringBuffer()).append("results.aspx?q=").append(textQuery).toString());
                if (option == 1)
                    url.append("&lf=1");
                else
                if (option == 2)
                    url.append("&rf=1");
                else
                if (option == 3)
                    url.append("&rf=1&lf=1");
            } else
            if (searchEngineName.equals("Live.uk"))
            {
                // Live.uk reacts only to option 2.
                url.append((new StringBuffer()).append("results.aspx?q=").append(textQuery).toString());
                if (option == 2)
                    url.append("&rf=1");
            } else
            if (searchEngineName.equals("Live.be"))
            {
                // Each option appends its own fixed parameter string. Option 0 appends nothing
                // after the query.
                url.append((new StringBuffer()).append("results.aspx?q=").append(textQuery).toString());
                if (option == 1)
                    url.append("&go.x=16&go.y=4&form=QBRE&lf=1");
                else
                if (option == 2)
                    url.append("&go.x=5&go.y=10&form=QBRE&rf=1");
                else
                if (option == 3)
                    url.append("&go.x=5&go.y=10&form=QBRE&rf=1&lf=1");
            } else
            if (searchEngineName.equals("Live.jp"))
            {
                // Only option 1 adds parameters for Live.jp.
                url.append((new StringBuffer()).append("results.aspx?q=").append(textQuery).toString());
                if (option == 1)
                    url.append("&go.x=13&go.y=4&form=QBRE&lf=1");
            } else
            if (searchEngineName.equals("search.xtramsn.co.nz"))
            {
                url.append((new StringBuffer()).append("results.aspx?q=").append(textQuery).append("&go.x=0&go.y=0&form=QBRE").toString());
                if (option == 2)
                    url.append("&rf=1");
            } else
            if (searchEngineName.equals("Live.pt"))
            {
                url.append((new StringBuffer()).append("/results.aspx?q=").append(textQuery).append("&go=&form=QBLH").toString());
                if (option == 1)
                    url.append("&lf=1");
                else
                if (option == 2)
                    url.append("&rf=1");
                else
                if (option == 3)
                    url.append("&rf=1&lf=1");
            } else
            if (searchEngineName.equals("Live.products"))
                url.append((new StringBuffer()).append("products/results.aspx?q=").append(textQuery).append("&first=1&FORM=PESX").toString());
            else
            if (searchEngineName.equals("MSN.ru"))
            {
                // Unlike most branches, option 0 is not bare here: it reaches the final else and
                // appends its own FORM and CP parameters.
                url.append((new StringBuffer()).append("results.aspx?q=").append(textQuery).toString());
                if (option == 3)
                    url.append("&form=QBRE&lf=1&rf=1");
                else
                if (option == 1)
                    url.append("&form=QBRE&lf=1");
                else
                if (option == 2)
                    url.append("&form=QBRE&rf=1");
                else
                    url.append("&FORM=MSNH&CP=65001&sy=0");
            } else
            if (searchEngineName.equals("MSN.ar"))
            {
                // Option 0 reaches the final else of the second chain and appends a fixed web
                // parameter.
                url.append((new StringBuffer()).append("/results.aspx?q=").append(textQuery).append("&FORM=MSNH").toString());
                if (option == 3)
                    url.append("&rf=1&lf=1");
                if (option == 2)
                    url.append("&rf=1");
                else
                if (option == 1)
                    url.append("&lf=1");
                else
                    url.append("&web=Buscar+en+Internet");
            } else
            if (searchEngineName.equals("Live.ch.fr") || searchEngineName.startsWith("search.msn.se") || searchEngineName.startsWith("search.live.com"))
            {
                // Live.ch.fr matches exactly, while the other two keys match by prefix.
                url.append((new StringBuffer()).append("results.aspx?q=").append(textQuery).append("&go=&form=QBHP").toString());
                if (option == 3)
                    url.append("&rf=1&lf=1");
                if (option == 2)
                    url.append("&rf=1");
                else
                if (option == 1)
                    url.append("&lf=1");
            } else
            if (searchEngineName.equals("MSN.Mobile"))
                url.append((new StringBuffer()).append("/results.aspx?q=").append(textQuery).append("&FORM=1").toString());
            else
                url.append((new StringBuffer()).append("results.aspx?RS=CHECKED&FORM=MSNH&v=1&q=").append(textQuery).toString());
            // MSN.beta.it has no branch of its own, so it takes the generic path above and these
            // independent checks then add its filters. Only one option value can match, so at most
            // one of them appends.
            if (searchEngineName.equals("MSN.beta.it"))
            {
                if (option == 3)
                    url.append("&rf=1&lf=1");
                if (option == 2)
                    url.append("&rf=1");
                if (option == 1)
                    url.append("&lf=1");
            }
            // Runs after the MSN.ie branch, so for option 2 the domain and rf parameters follow
            // its FORM value.
            if (searchEngineName.equals("MSN.ie") && option == 2)
                url.append("&adv_dom=ie&rf=1");
            // The page size comes from the inherited GetSEResultsPerPage, and the consistency flag
            // is passed through to it. Live.products gets no count parameter; its path already
            // carries first=1.
            int resultsPerPage = GetSEResultsPerPage(this, searchEngineName, option, consistentWithGetQueryPageN);
            if (!searchEngineName.equals("Live.products"))
                url.append((new StringBuffer()).append("&count=").append(resultsPerPage).toString());
            // The uk family sends the language plus -gb (en-gb), search.msn.com.cn sends the
            // language alone (zh-CN), and every other key sends language-country, for example
            // de-de for Live.de or ar-us for MSN.Arabic. GetNext appends the same value to
            // next-page links, so the two rules must change together. A full example is Live.de
            // with option 1, which builds the base, then
            // /results.aspx?q=<encoded>&lf=1&count=<n>&mkt=de-de.
            if (searchEngineName.equals("search.msn.com.cn") || searchEngineName.equals("search.msn.co.uk") || searchEngineName.startsWith("MSN.beta.uk") || searchEngineName.startsWith("Live.uk"))
                if (searchEngineName.equals("search.msn.co.uk") || searchEngineName.startsWith("MSN.beta.uk") || searchEngineName.startsWith("Live.uk"))
                    url.append((new StringBuffer()).append("&mkt=").append(GetLanguage(searchEngineName)[0]).append("-gb").toString());
                else
                    url.append((new StringBuffer()).append("&mkt=").append(GetLanguage(searchEngineName)[0]).toString());
            else
                url.append((new StringBuffer()).append("&mkt=").append(GetLanguage(searchEngineName)[0]).append("-").append(GetCountry(searchEngineName)[0]).toString());
        } else
        {
            // later pages use the link found on the previous page
            url.append(mNextPageURL);
        }
        return new URL(url.toString());
    }

    /**
     * Finds the result-count text, passes capture group 1 to the inherited GetSearchResults and
     * returns its value. If nothing matches it returns "0". Live.com uses the count-span pattern
     * directly; every other key gets its pattern from GetHashRegExResults, which chooses by
     * country.
     */
    public String ExtractResultsFromPage(String page, String searchEngineName)
        throws Exception
    {
        Pattern regEx = null;
        if (searchEngineName.equals("Live.com"))
            regEx = GetNoResultsRegLivePattern();
        else
            regEx = GetHashRegExResults(searchEngineName);
        Matcher resultsNr = regEx.matcher(page);
        boolean isres = resultsNr.find();
        if (isres)
        {
            String result = "";
            result = resultsNr.group(1);
            // For the Norwegian, Finnish and Swedish keys every run of non-digits is removed
            // first, so a capture of "12 300" becomes "12300".
            if (searchEngineName.equals("search.msn.no") || searchEngineName.equals("search.msn.fi") || searchEngineName.equals("search.msn.se"))
                result = result.replaceAll("\\D+", "");
            return GetSearchResults(result);
        } else
        {
            return "0";
        }
    }

    /**
     * Deduplicates the whole list in place, including entries that were already there before the
     * current page. It keeps the first occurrence and the original order, so [a, b, a, c] becomes
     * [a, b, a, c] minus the second a, that is [a, b, c].
     */
    private void RemoveDuplicateResults(ArrayList list)
    {
        if (list == null)
            return;
        HashSet set = new HashSet();
        ArrayList uniqueResults = new ArrayList();
        for (int i = 0; i < list.size(); i++)
        {
            String url = (String)list.get(i);
            if (!set.contains(url))
                uniqueResults.add(url);
            set.add(url);
        }

        list.clear();
        list.addAll(uniqueResults);
    }

    /**
     * The order of steps matters. Links are appended first, then the next-page link is stored in
     * mNextPageURL for the following GetQueryURL call, and then IsLastPage decides using whether
     * the list grew. For example, a list holding 20 entries that is still 20 after this page
     * passes changed=false and is reported as the last page.
     */
    public boolean ExtractURLsFromPage(String page, ArrayList resultsList, String searchEngineName)
        throws Exception
    {
        int initSizeOfList = resultsList.size();
        GetURLsFromPage(page, resultsList, searchEngineName);
        mNextPageURL = GetNext(page, searchEngineName);
        int currentSize = resultsList.size();
        return IsLastPage(currentSize, mNextPageURL, searchEngineName, initSizeOfList != currentSize);
    }

    /**
     * Takes the next-page link from the page and makes it absolute with the same base host
     * GetQueryURL uses. For the Live-style keys it also re-adds the mkt value, so later pages keep
     * the market. An empty result means no further page.
     */
    public String GetNext(String page, String searchEngineName)
        throws Exception
    {
        String next = null;
        if (searchEngineName.compareTo("search.msn.co.il") == 0)
        {
            // The Israeli layout uses its own paging pattern, and any whitespace in the link is
            // replaced with %20 before use.
            next = LastPage(page, GetNextRegExILPattern()).replaceAll("\\s+", "%20");
            if (next == null || next.length() == 0)
                return "";
            next = next.replaceAll(" ", "%20");
        } else
        if (searchEngineName.equals("Live.products"))
        {
            // Live.products uses its own next-page pattern. Unlike the other branches, it does not
            // return early here when nothing is found.
            next = LastPage(page, GetNextRegExLiveProductsPattern());
        } else
        {
            // This branch takes the first link with the page-next class and appends mkt by the
            // same rule as GetQueryURL.
            next = LastPage(page, GetNextRegExLivePattern());
            if (next == null || next.length() == 0)
                return "";
            if (searchEngineName.equals("search.msn.com.cn") || searchEngineName.equals("search.msn.co.uk") || searchEngineName.startsWith("MSN.beta.uk") || searchEngineName.startsWith("Live.uk"))
                if (searchEngineName.equals("search.msn.co.uk") || searchEngineName.startsWith("MSN.beta.uk") || searchEngineName.startsWith("Live.uk"))
                    next = (new StringBuffer()).append(next).append("&mkt=").append(GetLanguage(searchEngineName)[0]).append("-gb").toString();
                else
                    next = (new StringBuffer()).append(next).append("&mkt=").append(GetLanguage(searchEngineName)[0]).toString();
            else
                next = (new StringBuffer()).append(next).append("&mkt=").append(GetLanguage(searchEngineName)[0]).append("-").append(GetCountry(searchEngineName)[0]).toString();
        }
        // The Australian key uses the same fixed host as in GetQueryURL. Other keys use
        // mCountryURLHash or their own name as the host, and the inherited GetNextWithPrefix joins
        // that prefix with the link.
        if (searchEngineName.equals("search.ninemsn.com.au"))
            return GetNextWithPrefix("http://search.live.com", next);
        String prefix = (String)mCountryURLHash.get(searchEngineName);
        if (prefix == null)
            prefix = (new StringBuffer()).append("http://").append(searchEngineName).toString();
        return GetNextWithPrefix(prefix, next);
    }

    /**
     * Appends the result links of one page to resultsList. Each branch selects a region of the
     * page and a link pattern, and all of them hand off to the inherited GetURLs with UTF-8. An
     * empty page throws ParseException at offset 0 rather than yielding an empty list.
     */
    public void GetURLsFromPage(String page, ArrayList resultsList, String searchEngineName)
        throws Exception
    {
        if (page.length() == 0)
            throw new ParseException("Empty page.", 0);
        String sponsoredRegEx;
        // Any key containing "sponsored" takes this branch; the test is case-sensitive and
        // includes Live.com.sponsored. The heading comes from mSponsoredHash. Keys with no entry
        // there, such as MSN.sponsored.ca and Live.com.sponsored, fall back to the English
        // heading.
        if (searchEngineName.indexOf("sponsored") != -1)
        {
            sponsoredRegEx = (String)mSponsoredHash.get(searchEngineName);
            if (sponsoredRegEx == null)
                sponsoredRegEx = "SPONSORED\\s+SITES";
            // The heading matches in any case and the captured block may span lines. All patterns in
            // this class use the same flags.
            Pattern pattern = Pattern.compile((new StringBuffer()).append("<h2>").append(sponsoredRegEx).append("</h2>(.*?)</ul>").toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            // Every block that runs from a matching h2 heading to the next </ul> is scanned, so a
            // page with several sponsored lists contributes links from each of them.
            for (Matcher m = pattern.matcher(page); m.find();)
                if (searchEngineName.equals("Live.com.sponsored"))
                    GetURLs(resultsList, m.group(1), GetLiveSponsoredPattern(), "UTF-8");
                else
                    GetURLs(resultsList, m.group(1), GetSponsoredPattern(), "UTF-8");

            // The German and Austrian keys also scan the whole page with the cite pattern, and
            // this can collect links already found in the heading blocks; the deduplication below
            // removes such repeats.
            if (searchEngineName.equals("MSN.sponsored.de") || searchEngineName.equals("MSN.sponsored.at"))
                GetURLs(resultsList, page, GetLiveSponsoredPattern(), "UTF-8");
            // Only the sponsored branch deduplicates; the organic branches below keep every match.
            if (resultsList != null)
                RemoveDuplicateResults(resultsList);
        } else
        if (searchEngineName.compareTo("search.msn.co.il") == 0)
        {
            // The Israeli layout is matched across the whole page without first narrowing to a
            // results block.
            GetURLs(resultsList, page, GetRegExILPattern(), "UTF-8");
        } else
        if (searchEngineName.compareTo("Live.de") == 0 || searchEngineName.compareTo("Live.es") == 0 || searchEngineName.compareTo("Live.nl") == 0 || searchEngineName.compareTo("Live.be") == 0)
        {
            // These four Live keys share one pattern that requires a closing > just before each
            // <li.
            GetURLs(resultsList, page, GetRegExPatternLiveDE(), "UTF-8");
        } else
        if (searchEngineName.compareTo("search.msn.com.hk") == 0)
        {
            // The results div is used first when present, which leaves out whatever lies outside
            // it. Without it, the whole page is scanned.
            Pattern hkPattern = GetRegExNoSponsoredHKPattern();
            Matcher hkMatch = hkPattern.matcher(page);
            boolean isResults = hkMatch.find();
            if (isResults)
                GetURLs(resultsList, hkMatch.group(1), GetRegExHKPattern(), "UTF-8");
            else
                GetURLs(resultsList, page, GetRegExHKPattern(), "UTF-8");
        } else
        if (searchEngineName.startsWith("MSN.beta.it"))
        {
            // The Italian beta key narrows the page to the block between its results heading and a
            // closing anchor-and-div sequence, and falls back to the whole page if that block is
            // absent.
            Pattern betaItpattern = GetOmitSponsoredResultBetaItPattern();
            Matcher betaItmatch = betaItpattern.matcher(page);
            boolean isResult = betaItmatch.find();
            if (isResult)
                GetURLs(resultsList, betaItmatch.group(1), GetRegExBetaPattern(), "UTF-8");
            else
                GetURLs(resultsList, page, GetRegExBetaPattern(), "UTF-8");
        } else
        if (searchEngineName.equals("search.msn.com.br") || searchEngineName.equals("search.msn.co.kr") || searchEngineName.equals("search.latam.yupimsn.com") || searchEngineName.equals("search.t1msn.com.mx") || searchEngineName.equals("search.msn.com.tw") || searchEngineName.equals("live.jp"))
        {
            // These keys read only the first results div and fall back to the whole page. Because
            // the capture stops at the first </div>, links that come after a nested div inside
            // that block are not seen.
            Pattern brPattern = GetUrlFromPageResultPattern4();
            Matcher brMatch = brPattern.matcher(page);
            boolean isResults = brMatch.find();
            if (isResults)
                GetURLs(resultsList, brMatch.group(1), GetRegExPattern(), "UTF-8");
            else
                GetURLs(resultsList, page, GetRegExPattern(), "UTF-8");
        } else
        if (searchEngineName.equals("search.msn.co.jp"))
        {
            // Same narrowing as above, but with the Japanese link pattern, which strips more kinds
            // of redirect prefix.
            Pattern jpPattern = GetUrlFromPageResultPattern4();
            Matcher jpMatch = jpPattern.matcher(page);
            boolean isResults = jpMatch.find();
            if (isResults)
                GetURLs(resultsList, jpMatch.group(1), GetRegExPatternJP(), "UTF-8");
            else
                GetURLs(resultsList, page, GetRegExPatternJP(), "UTF-8");
        } else
        if (searchEngineName.equals("Live.products"))
            GetURLs(resultsList, page, GetRegExPatternLiveProducts(), "UTF-8");
        else
        {
            // Default for all remaining keys: the results div is scanned with the beta link
            // pattern.
            Pattern pattern = GetUrlFromPageResultPattern4();
            Matcher matcher = pattern.matcher(page);
            boolean isResults = matcher.find();
            if (isResults)
                GetURLs(resultsList, matcher.group(1), GetRegExBetaPattern(), "UTF-8");
            else
                GetURLs(resultsList, page, GetRegExBetaPattern(), "UTF-8");
        }
    }

    /**
     * Every key gets the same fixed mobile-browser user-agent string; the argument is not used.
     */
    public String GetUserAgent(String searchEngineName)
    {
        return "Mozilla/4.0 (compatible; MSIE 6.0; Windows CE; IEMobile m.n)";
    }

    /**
     * currentSize is the total list size, not the number of links added by this page. An empty
     * next link marks the last page. A remaining next link combined with an empty list throws,
     * except for keys starting with Live.com.sponsored or MSN.sponsored. Even with a next link, a
     * page that added nothing (changed false) is treated as the last one.
     */
    public boolean IsLastPage(int currentSize, String nextPageURL, String searchEngineName, boolean changed)
        throws Exception
    {
        boolean isSponsored = searchEngineName.startsWith("Live.com.sponsored");
        boolean isMsnSponsored = searchEngineName.startsWith("MSN.sponsored");
        boolean isLastPage = false;
        if (nextPageURL.length() == 0)
            isLastPage = true;
        if (!isLastPage && currentSize == 0 && !isMsnSponsored && !isSponsored)
            throw new Exception("Empty result array.");
        if (!changed)
            isLastPage = true;
        return isLastPage;
    }

    /**
     * Also the text GetDisplayName1 takes its base word from.
     */
    public String GetName()
    {
        return "MSN Engines";
    }

    /**
     * A null key returns one default icon, loaded on first request and cached in mImage. Any other
     * key is loaded from its mImagePaths entry and cached per key in mImageObjects, so each icon
     * is loaded at most once per instance.
     */
    public ImageIcon GetImage(String searchEngineName)
    {
        if (searchEngineName == null)
        {
            if (mImage == null)
                mImage = GetImageIcon("com/evdevel/awebrank/searchengine/msn.gif");
            return mImage;
        }
        String path = mImagePaths.get(searchEngineName);
        ImageIcon image = mImageObjects.get(searchEngineName);
        if (image == null)
        {
            image = GetImageIcon(path);
            mImageObjects.put(searchEngineName, image);
        }
        return image;
    }

    /**
     * Matches the charset used for query encoding in GetQueryURL and for every GetURLs call.
     */
    public String GetEncoding()
    {
        return "UTF-8";
    }

    /**
     * Recreates the static table on each construction, mapping a country code to the pattern that
     * reads the result count. Most countries share the Live count-span pattern; no, fi, jp, il,
     * tw, cz and ru have their own. A country missing from the table falls back to the "us" entry
     * in GetHashRegExResults.
     */
    private void InitHashRegEx()
    {
        mRegExResults = new Hashtable();
        mRegExResults.put("us", GetNoResultsRegLivePattern());
        mRegExResults.put("au", GetNoResultsRegLivePattern());
        mRegExResults.put("be", GetNoResultsRegLivePattern());
        mRegExResults.put("br", GetNoResultsRegLivePattern());
        mRegExResults.put("ca", GetNoResultsRegLivePattern());
        mRegExResults.put("dk", GetNoResultsRegLivePattern());
        mRegExResults.put("de", GetNoResultsRegLivePattern());
        mRegExResults.put("hk", GetNoResultsRegLivePattern());
        mRegExResults.put("in", GetNoResultsRegLivePattern());
        mRegExResults.put("it", GetNoResultsRegLivePattern());
        mRegExResults.put("latam", GetNoResultsRegLivePattern());
        mRegExResults.put("mx", GetNoResultsRegLivePattern());
        mRegExResults.put("my", GetNoResultsRegLivePattern());
        mRegExResults.put("nl", GetNoResultsRegLivePattern());
        mRegExResults.put("be", GetNoResultsRegLivePattern());
        mRegExResults.put("no", GetNoResultsRegNoPattern());
        mRegExResults.put("at", GetNoResultsRegLivePattern());
        mRegExResults.put("sg", GetNoResultsRegLivePattern());
        mRegExResults.put("cn", GetNoResultsRegLivePattern());
        mRegExResults.put("es", GetNoResultsRegLivePattern());
        mRegExResults.put("se", GetNoResultsRegLivePattern());
        mRegExResults.put("ch", GetNoResultsRegLivePattern());
        mRegExResults.put("fi", GetNoResultsRegBetaFiPattern());
        mRegExResults.put("fr", GetNoResultsRegLivePattern());
        mRegExResults.put("nz", GetNoResultsRegLivePattern());
        mRegExResults.put("za", GetNoResultsRegLivePattern());
        mRegExResults.put("uk", GetNoResultsRegLivePattern());
        mRegExResults.put("jp", GetNoResultsRegJPPattern());
        mRegExResults.put("il", GetNoResultsRegIsraelPattern());
        mRegExResults.put("kr", GetNoResultsRegLivePattern());
        mRegExResults.put("tw", GetNoResultsRegTaiwanPattern());
        mRegExResults.put("tr", GetNoResultsRegLivePattern());
        mRegExResults.put("cz", GetNoResultsRegCzPattern());
        mRegExResults.put("ru", GetNoResultsRegRuPattern());
    }

    /**
     * Live.com and Live.products get fixed patterns. Any other key is resolved through its first
     * country: "Live.de" gives "de" and the shared Live pattern, while a dotless key such as "MSN"
     * skips the lookup and uses "us".
     */
    public Pattern GetHashRegExResults(String searchEngineName)
    {
        if (searchEngineName.equals("Live.com"))
            return GetNoResultsLivePattern();
        if (searchEngineName.equals("Live.products"))
            return GetNoRegExLiveProductsPattern();
        String country = "us";
        if (searchEngineName.indexOf(".") != -1)
            country = GetCountry(searchEngineName)[0];
        Pattern pattern = (Pattern)mRegExResults.get(country);
        if (pattern == null)
            return (Pattern)mRegExResults.get("us");
        else
            return pattern;
    }

    /**
     * Every key gets the same static array instance, so a caller that writes to it changes it for
     * all engines and instances.
     */
    public int[] GetPageOptions(String searchEngineName)
    {
        return mPageOptions;
    }

    public String GetImageName(String searchEngineName)
    {
        return mImagePaths.get(searchEngineName);
    }

    /**
     * Keys missing from the base-host map are used as host names by GetQueryURL and GetNext. The
     * heading values are regex fragments inserted between <h2> and </h2>, where \s+ allows any
     * whitespace between words and the single . in the French value matches any one character.
     */
    private void InitMsnHash()
    {
        mCountryURLHash.put("MSN", "http://search.msn.com");
        mCountryURLHash.put("MSN.sponsored", "http://search.msn.com");
        mCountryURLHash.put("Live.com.sponsored", "http://search.live.com");
        mCountryURLHash.put("search.msn.com.cn", "http://search.msn.com.cn");
        mCountryURLHash.put("MSN.sponsored.de", "http://search.msn.de");
        mCountryURLHash.put("MSN.sponsored.fr", "http://search.msn.fr");
        mCountryURLHash.put("MSN.sponsored.uk", "http://search.msn.co.uk");
        mCountryURLHash.put("MSN.sponsored.it", "http://search.msn.it");
        mCountryURLHash.put("MSN.sponsored.at", "http://search.msn.at");
        mCountryURLHash.put("MSN.sponsored.au", "http://search.ninemsn.com.au");
        mCountryURLHash.put("MSN.sponsored.es", "http://search.msn.es");
        mCountryURLHash.put("MSN.beta", "http://search.msn.com");
        mCountryURLHash.put("MSN.Arabic", "http://search.live.com/");
        mCountryURLHash.put("MSN.beta.uk", "http://search.msn.co.uk");
        mCountryURLHash.put("MSN.beta.it", "http://search.msn.it");
        mCountryURLHash.put("MSN.ie", "http://search.msn.ie");
        mCountryURLHash.put("search.fr.msn.ch", "http://search.msn.ch");
        mCountryURLHash.put("search.fr.msn.be", "http://search.msn.be");
        mCountryURLHash.put("Live.com", "http://search.live.com");
        mCountryURLHash.put("Live.fr", "http://search.live.com");
        mCountryURLHash.put("Live.de", "http://search.live.com");
        mCountryURLHash.put("Live.es", "http://search.live.com");
        mCountryURLHash.put("Live.it", "http://search.live.com");
        mCountryURLHash.put("Live.nl", "http://search.live.com");
        mCountryURLHash.put("Live.uk", "http://search.live.com");
        mCountryURLHash.put("Live.be", "http://search.live.com");
        mCountryURLHash.put("Live.jp", "http://search.live.com");
        mCountryURLHash.put("Live.pt", "http://search.live.com");
        mCountryURLHash.put("Live.products", "http://products.live.com");
        mCountryURLHash.put("fr.ca.search.msn.com", "http://search.sympatico.msn.ca");
        mCountryURLHash.put("ca.search.msn.com", "http://search.sympatico.msn.ca");
        mCountryURLHash.put("search.msn.co.il", "http://search.msn.co.il/");
        mCountryURLHash.put("search.msn.com.br", "http://search.msn.com.br");
        mCountryURLHash.put("search.msn.com.hk", "http://search.msn.com.hk");
        mCountryURLHash.put("search.msn.co.jp", "http://search.msn.co.jp/");
        mCountryURLHash.put("search.msn.co.kr", "http://search.msn.co.kr/");
        mCountryURLHash.put("search.msn.com.tw", "http://search.msn.com.tw");
        mCountryURLHash.put("search.t1msn.com.mx", "http://search.t1msn.com.mx/");
        mCountryURLHash.put("MSN.sponsored.mx", "http://search.t1msn.com.mx/");
        mCountryURLHash.put("search.latam.yupimsn.com", "http://search.latam.yupimsn.com/");
        mCountryURLHash.put("MSN.tr", "http://search.msn.com.tr");
        mCountryURLHash.put("MSN.cz", "http://search.live.com");
        mCountryURLHash.put("MSN.ru", "http://search.live.com");
        mCountryURLHash.put("MSN.ar", "http://search.live.com");
        mCountryURLHash.put("MSN.sponsored.ca", "http://search.sympatico.msn.ca");
        mCountryURLHash.put("Live.ch.fr", "http://search.live.com/");
        mCountryURLHash.put("MSN.Mobile", "http://search.msn.com");
        mSponsoredHash.put("MSN.sponsored", "SPONSORED\\s+SITES");
        mSponsoredHash.put("MSN.sponsored.de", "GESPONSERTE\\s+SEITEN");
        mSponsoredHash.put("MSN.sponsored.fr", "SITES\\s+SPONSORIS.S");
        mSponsoredHash.put("MSN.sponsored.uk", "SPONSORED\\s+SITES");
        mSponsoredHash.put("MSN.sponsored.it", "SITI\\s+SPONSORIZZATI");
        mSponsoredHash.put("MSN.sponsored.at", "GESPONSERTE\\s+SEITEN");
        mSponsoredHash.put("MSN.sponsored.au", "SPONSORED\\s+SITES");
        mSponsoredHash.put("MSN.sponsored.es", "SITIOS\\s+PATROCINADOS");
        mSponsoredHash.put("MSN.sponsored.mx", "SITIOS\\s+PATROCINADOS");
    }

    /**
     * Captures a result link after an <h3><a inside an <li>. An optional prefix is skipped if it
     * runs from an http URL on an msn host up to the literal 9SE/1?. The capture ends at the
     * closing quote or at a double &amp;.
     */
    private Pattern GetRegExPattern()
    {
        if (mRegEx == null)
            mRegEx = Pattern.compile("<li[^<]*?<h3><a\\s+(?:target=\"_blank\"\\s+)*href=\"(?:\\S*http://\\S+[.](?:msn)[.]\\S+?(?:9SE/1[?]))*(.*?)(?:\"|&amp;&amp;)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mRegEx;
    }

    /**
     * Captures the inner HTML of the results div, with or without the flank class, up to the first
     * </div>.
     */
    private Pattern GetRegExNoSponsoredHKPattern()
    {
        if (mRegExNoSponsoredHK == null)
            mRegExNoSponsoredHK = Pattern.compile("<div\\s+id=\"results\"(?:\\s+class=\"flank\")*>(.*?)</div>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mRegExNoSponsoredHK;
    }

    /**
     * Like the generic link pattern, but the <li> may carry only one of three listed classes, and
     * the capture also stops at a bare &amp without the semicolon.
     */
    private Pattern GetRegExHKPattern()
    {
        if (mRegExHK == null)
            mRegExHK = Pattern.compile("<li(?:\\s+class=\"(?:first|firstResult|child)\")*><h3><a\\s+href=\"(?:\\S+(?:msn)[.]\\S+?(?:9SE/1[?]))*(.*?)(?:\"|&amp)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mRegExHK;
    }

    /**
     * The <li> may carry any single class. The skipped prefix may be on an adclick, msn or
     * overture host, and it may end at any one of several markers, including both spellings of
     * yargs.
     */
    private Pattern GetRegExPatternJP()
    {
        if (mRegExJP == null)
            mRegExJP = Pattern.compile("<li(?:\\s+class=\"\\S+\")*><h3><a\\s+href=\"(?:\\S+(?:adclick|msn|overture)[.]\\S+?(?:9SE/1[?]|url=|yargs=|yargs%3d))*(.*?)(?:\"|&amp;)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mRegExJP;
    }

    /**
     * Same as GetRegExPattern, but it also skips a record.aspx?path= prefix, so links wrapped that
     * way yield the inner target.
     */
    private Pattern GetRegExBetaPattern()
    {
        if (mRegExBeta == null)
            mRegExBeta = Pattern.compile("<li[^<]*?<h3><a\\s+(?:target=\"_blank\"\\s+)*href=\"(?:\\S*http://\\S+[.](?:msn)[.]\\S+?(?:9SE/1[?]))*(?:record.aspx[?]path=)*(.*?)(?:\"|&amp;&amp;)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mRegExBeta;
    }

    /**
     * Matches lazily from <html, so it returns the href of the first anchor with class sb_pagN on
     * the page, exactly as written in the page.
     */
    private Pattern GetNextRegExLivePattern()
    {
        if (mNextRegExLive == null)
            mNextRegExLive = Pattern.compile("<html.*?<a\\s+class=\"sb_pagN\"\\s+href=\"(.*?)\"[^>]*?>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mNextRegExLive;
    }

    /**
     * For <span id="count">1-10 of 1,230,000</span> the range and the next word are skipped and
     * group 1 is "1,230,000".
     */
    private Pattern GetNoResultsRegLivePattern()
    {
        if (mNoResultsRegExLive == null)
            mNoResultsRegExLive = Pattern.compile("<span[^>]*?id=\"count\">\\s*\\d+-\\d+\\s+\\S+\\s+(.*?)</span>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mNoResultsRegExLive;
    }

    /**
     * Requires the > that closes the previous tag right before <li, and allows an optional class
     * attribute listing firstResult, child or sb_child.
     */
    private Pattern GetRegExPatternLiveDE()
    {
        if (mRegExLiveDE == null)
            mRegExLiveDE = Pattern.compile("><li(?:\\s+class=\"(?:firstResult|child|sb_child)*\")*><h3><a\\s+href=\"(?:\\S*http://\\S+[.](?:msn)[.]\\S+?(?:9SE/1[?]))*(.*?)(?:\"|&amp;&amp;)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mRegExLiveDE;
    }

    /**
     * Expects an en dash between the range numbers and a slash before the total. For a count span
     * reading 1–10/12 300, group 1 is "12 300", which ExtractResultsFromPage then reduces to
     * 12300.
     */
    private Pattern GetNoResultsRegBetaFiPattern()
    {
        if (mNoResultsRegExBetaFi == null)
            mNoResultsRegExBetaFi = Pattern.compile("<span[^>]*?id=\"count\">[^<]*?\\d+\\\u2013\\d+[/](.*?)</span>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mNoResultsRegExBetaFi;
    }

    /**
     * Takes the en dash range at the very start of the span and drops the trailing non-digit word.
     * With "1–10 of 12 300 results", group 1 is "12 300".
     */
    private Pattern GetNoResultsRegNoPattern()
    {
        if (mNoResultsRegExNo == null)
            mNoResultsRegExNo = Pattern.compile("<span[^>]*?id=\"count\">\\d+\\\u2013\\d+\\s+[^<]*?\\s+(.*?)\\s+\\D+</span>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mNoResultsRegExNo;
    }

    /**
     * Same shape as the Norwegian pattern, but with an ASCII hyphen in the range.
     */
    private Pattern GetNoResultsRegCzPattern()
    {
        if (mNoResultsRegExCz == null)
            mNoResultsRegExCz = Pattern.compile("<span[^>]*?id=\"count\">\\d+\\-\\d+\\s+[^<]*?\\s+(.*?)\\s+\\D+</span>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mNoResultsRegExCz;
    }

    /**
     * Allows non-digit text before the hyphen range and captures everything after the following
     * word up to </span>.
     */
    private Pattern GetNoResultsRegRuPattern()
    {
        if (mNoResultsRegExRu == null)
            mNoResultsRegExRu = Pattern.compile("<span[^>]*?id=\"count\">\\D+\\d+\\-\\d+\\s+[^<]*?\\s+(.*?)</span>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mNoResultsRegExRu;
    }

    /**
     * Captures the href of a title anchor with class ResultsTitle02 that has an onclick before the
     * link.
     */
    private Pattern GetRegExILPattern()
    {
        if (mRegExIL == null)
            mRegExIL = Pattern.compile("class=\"ResultsTitle02\"\\s+onclick=[^<]*?href=\"(.*?)\">", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mRegExIL;
    }

    /**
     * The greedy .* after the paging cell means the last Navigate anchor on the page wins, not the
     * first.
     */
    private Pattern GetNextRegExILPattern()
    {
        if (mNextRegExIL == null)
            mNextRegExIL = Pattern.compile("<td\\s+id=\"SearchTemplate_Search1_tdPaging\"\\s+align=\"right\">.*<a\\s+class='Navigate'\\s+href=\"(.*?)\">", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mNextRegExIL;
    }

    /**
     * The total comes before the range here: in a span reading "12,300 <word> 1-10", group 1 is
     * "12,300".
     */
    private Pattern GetNoResultsRegJPPattern()
    {
        if (mNoResultsRegExJP == null)
            mNoResultsRegExJP = Pattern.compile("<span[^>]*?id=\"count\">(.*?)\\s+[^<]*?\\s+\\d+[-]\\d+", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mNoResultsRegExJP;
    }

    /**
     * Reads bold numbers. With <b>1</b> - <b>10</b> followed, without any double quote in between,
     * by <b>345</b>, group 1 is "345".
     */
    private Pattern GetNoResultsRegIsraelPattern()
    {
        if (mNoResultsRegExIsrael == null)
            mNoResultsRegExIsrael = Pattern.compile("<b>\\d+</b>\\s+-\\s+<b>\\d+</b>[^\"]*?<b>(.*?)</b>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mNoResultsRegExIsrael;
    }

    /**
     * Captures the text between the range plus the following word and the trailing words of the
     * span.
     */
    private Pattern GetNoResultsRegTaiwanPattern()
    {
        if (mNoResultsRegExTaiwan == null)
            mNoResultsRegExTaiwan = Pattern.compile("<span[^>]*?id=\"count\">[^<]*?\\s+\\d+\\-\\d+\\s+[^<]*?\\s+(.*?)\\s+[^\"]*?</span>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mNoResultsRegExTaiwan;
    }

    /**
     * Captures the text of a <cite> element after optional whitespace and leading dashes, stopping
     * before any tag; ><cite> -- site text</cite> gives "site text". GetLiveSponsoredPattern
     * compiles the same expression into its own cache field.
     */
    private Pattern GetSponsoredPattern()
    {
        if (mSponsored == null)
            mSponsored = Pattern.compile("(?:</p>|</h\\d+>|<h\\d+>)*><cite>\\s*\\-*\\s*([^<]*?)</cite>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mSponsored;
    }

    private Pattern GetLiveSponsoredPattern()
    {
        if (mLiveSponsored == null)
            mLiveSponsored = Pattern.compile("(?:</p>|</h\\d+>|<h\\d+>)*><cite>\\s*\\-*\\s*([^<]*?)</cite>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mLiveSponsored;
    }

    /**
     * Depends on an Italian-language results heading inside the results div, so it only matches
     * that page layout.
     */
    private Pattern GetOmitSponsoredResultBetaItPattern()
    {
        if (mOmitSponsoredBetaIt == null)
            mOmitSponsoredBetaIt = Pattern.compile("<div\\s+id=\"results\"><h2\\s+class=\"hide\">Risultati</h2><ul>(.*?)</a>[.]</div>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mOmitSponsoredBetaIt;
    }

    /**
     * Captures the product link inside a trunc_title span, and only when a gping attribute follows
     * the href.
     */
    private Pattern GetRegExPatternLiveProducts()
    {
        if (mRegExLiveProducts == null)
            mRegExLiveProducts = Pattern.compile("</h3><span\\s+class=\"trunc_title\"><a\\s+href=\"(.*?)\"\\s+gping=\"", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mRegExLiveProducts;
    }

    /**
     * Captures the href inside the nextPage list item of product results.
     */
    private Pattern GetNextRegExLiveProductsPattern()
    {
        if (mNextRegExLiveProducts == null)
            mNextRegExLiveProducts = Pattern.compile("<li\\s+class=\"nextPage\"><a\\s+href=\"(.*?)\"", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mNextRegExLiveProducts;
    }

    /**
     * For "Page 2 of 1,234 results" group 1 is "1,234".
     */
    private Pattern GetNoRegExLiveProductsPattern()
    {
        if (mNoRegExLiveProducts == null)
            mNoRegExLiveProducts = Pattern.compile("Page\\s+\\d+\\s+of\\s+(.*?)\\s+results", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mNoRegExLiveProducts;
    }

    /**
     * The same submission address is returned for every key.
     */
    public String GetSubmissionURL(String searchEngineName)
    {
        return "http://search.msn.com/docs/submit.aspx";
    }

    /**
     * Every key except "MSN" itself is grouped under "MSN".
     */
    public String GetGroupParent(String searchEngineName)
    {
        if (searchEngineName.equals("MSN"))
            return null;
        else
            return "MSN";
    }

    public String GetDescriptionURL(String searchEngineName)
    {
        return "msn.html";
    }

    public String GetImageURL(String searchEngineName)
    {
        return "msn.gif";
    }

    /**
     * The lazy capture ends at the first </div>, so only content up to the first nested div
     * closing is returned.
     */
    private Pattern GetUrlFromPageResultPattern4()
    {
        if (mUrlsResult4 == null)
            mUrlsResult4 = Pattern.compile("<div\\s+id=\"results\">(.*?)</div>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mUrlsResult4;
    }

    /**
     * Captures a displayValue attribute. GetHashRegExResults returns it for Live.com, while
     * ExtractResultsFromPage uses the count-span pattern for that key.
     */
    private Pattern GetNoResultsLivePattern()
    {
        if (mNoResultsLive == null)
            mNoResultsLive = Pattern.compile("livesearch[:]displayValue=\"(.*?)\"", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mNoResultsLive;
    }

    public boolean IsBanned(int page)
    {
        return false;
    }

    /**
     * A null page is not treated as banned, an empty page is, and any non-empty page is not.
     */
    public boolean IsBanned(String page)
    {
        if (page == null)
            return false;
        if (page.length() == 0)
            return true;
        else
            return false;
    }

    /**
     * Pattern caches are static, so all instances share one compiled copy, set by the getter the
     * first time it is called. Several k-prefixed constants below hold the same expression text
     * that those getters compile inline.
     */
    private static Pattern mRegEx;
    /**
     * Page size used by GetPageAproximationForPosition. The step of 10 in GetQueryURLForPageN is a
     * separate literal.
     */
    private static final int kDefaultResultsPerPage = 10;
    private static final String kName = "MSN Engines";
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/msn.gif";
    private static final String kRegExNoSponsoredHK = "<div\\s+id=\"results\"(?:\\s+class=\"flank\")*>(.*?)</div>";
    private static Pattern mRegExNoSponsoredHK;
    private static final String kRegExHK = "<li(?:\\s+class=\"(?:first|firstResult|child)\")*><h3><a\\s+href=\"(?:\\S+(?:msn)[.]\\S+?(?:9SE/1[?]))*(.*?)(?:\"|&amp)";
    private static Pattern mRegExHK;
    private static final String kRegExJP = "<li(?:\\s+class=\"\\S+\")*><h3><a\\s+href=\"(?:\\S+(?:adclick|msn|overture)[.]\\S+?(?:9SE/1[?]|url=|yargs=|yargs%3d))*(.*?)(?:\"|&amp;)";
    private static Pattern mRegExJP;
    private static final String kRegExBeta = "<li[^<]*?<h3><a\\s+(?:target=\"_blank\"\\s+)*href=\"(?:\\S*http://\\S+[.](?:msn)[.]\\S+?(?:9SE/1[?]))*(?:record.aspx[?]path=)*(.*?)(?:\"|&amp;&amp;)";
    private static Pattern mRegExBeta;
    private static Pattern mNextRegExLive;
    private static Pattern mNoResultsRegExLive;
    private static final String kRegExLiveDE = "><li(?:\\s+class=\"(?:firstResult|child|sb_child)*\")*><h3><a\\s+href=\"(?:\\S*http://\\S+[.](?:msn)[.]\\S+?(?:9SE/1[?]))*(.*?)(?:\"|&amp;&amp;)";
    private static Pattern mRegExLiveDE;
    private static final String kNoResultsRegExBetaFi = "<span[^>]*?id=\"count\">[^<]*?\\d+\\\u2013\\d+[/](.*?)</span>";
    private static Pattern mNoResultsRegExBetaFi;
    private static final String kNoResultsRegExNo = "<span[^>]*?id=\"count\">\\d+\\\u2013\\d+\\s+[^<]*?\\s+(.*?)\\s+\\D+</span>";
    private static Pattern mNoResultsRegExNo;
    private static final String kNoResultsRegExCz = "<span[^>]*?id=\"count\">\\d+\\-\\d+\\s+[^<]*?\\s+(.*?)\\s+\\D+</span>";
    private static Pattern mNoResultsRegExCz;
    private static final String kNoResultsRegExRu = "<span[^>]*?id=\"count\">\\D+\\d+\\-\\d+\\s+[^<]*?\\s+(.*?)</span>";
    private static Pattern mNoResultsRegExRu;
    private static final String kRegExIL = "class=\"ResultsTitle02\"\\s+onclick=[^<]*?href=\"(.*?)\">";
    private static Pattern mRegExIL;
    private static final String kNextRegExIL = "<td\\s+id=\"SearchTemplate_Search1_tdPaging\"\\s+align=\"right\">.*<a\\s+class='Navigate'\\s+href=\"(.*?)\">";
    private static Pattern mNextRegExIL;
    private static final String kNoResultsRegExJP = "<span[^>]*?id=\"count\">(.*?)\\s+[^<]*?\\s+\\d+[-]\\d+";
    private static Pattern mNoResultsRegExJP;
    private static final String kNoResultsRegExIsrael = "<b>\\d+</b>\\s+-\\s+<b>\\d+</b>[^\"]*?<b>(.*?)</b>";
    private static Pattern mNoResultsRegExIsrael;
    private static final String kNoResultsRegExTaiwan = "<span[^>]*?id=\"count\">[^<]*?\\s+\\d+\\-\\d+\\s+[^<]*?\\s+(.*?)\\s+[^\"]*?</span>";
    private static Pattern mNoResultsRegExTaiwan;
    private static final String kSponsored = "(?:</p>|</h\\d+>|<h\\d+>)*><cite>\\s*\\-*\\s*([^<]*?)</cite>";
    private static Pattern mSponsored;
    private static final String kLiveSponsored = "(?:</p>|</h\\d+>|<h\\d+>)*><cite>\\s*\\-*\\s*([^<]*?)</cite>";
    private static Pattern mLiveSponsored;
    private static Pattern mOmitSponsoredBetaIt;
    private static final String kRegExLiveProducts = "</h3><span\\s+class=\"trunc_title\"><a\\s+href=\"(.*?)\"\\s+gping=\"";
    private static Pattern mRegExLiveProducts;
    private static final String kNextRegExLiveProducts = "<li\\s+class=\"nextPage\"><a\\s+href=\"(.*?)\"";
    private static Pattern mNextRegExLiveProducts;
    private static final String kNoRegExLiveProducts = "Page\\s+\\d+\\s+of\\s+(.*?)\\s+results";
    private static Pattern mNoRegExLiveProducts;
    /**
     * Page-size choices returned by GetPageOptions for every key.
     */
    private static int mPageOptions[] = {
        10, 15, 30, 50, 100
    };
    private static final String kMsnBeta = "http://search.msn.com";
    private static final String kMsnSimpaticoURL = "http://search.sympatico.msn.ca";
    private static final String kMsnItURL = "http://search.msn.it";
    private static final String kMsnAuURL = "http://search.live.com";
    /**
     * Per-instance map from engine key to base host, filled by InitMsnHash and read by GetQueryURL
     * and GetNext.
     */
    private HashMap mCountryURLHash;
    /**
     * Per-instance map from sponsored key to the regex fragment of its section heading; keys
     * without an entry use the English heading.
     */
    private HashMap mSponsoredHash;
    private static final String kSponsoredEn = "SPONSORED\\s+SITES";
    private static final String kSponsoredDe = "GESPONSERTE\\s+SEITEN";
    private static final String kLiveComSponsored = "Live.com.sponsored";
    private static final String kLiveProducts = "Live.products";
    private static final String kMsnRu = "MSN.ru";
    private static final String kMsnAr = "MSN.ar";
    private static final String kMsnTr = "MSN.tr";
    private static final String kMsnSponsoredCa = "MSN.sponsored.ca";
    private static final String kLiveCh = "Live.ch.fr";
    private static final String kMsnMobile = "MSN.Mobile";
    private static final String kMsnSe = "search.msn.se";
    private static final String kMsnBetaIt = "MSN.beta.it";
    private static final String kMsnCaFr = "fr.ca.search.msn.com";
    private static final String kLiveFr = "Live.fr";
    private static final String kLiveBe = "Live.be";
    private static final String kLiveDe = "Live.de";
    private static final String kLiveIt = "Live.it";
    private static final String kLiveNl = "Live.nl";
    private static final String kLivePt = "Live.pt";
    private static final String kLiveEs = "Live.es";
    private static final String kLiveSv = "search.live.com";
    /**
     * Shared by all instances and replaced by every constructor through InitHashRegEx.
     */
    private static Hashtable mRegExResults;
    private static final String kUKSEName = "search.msn.co.uk";
    private static final String kImagePathMSN = "com/evdevel/awebrank/searchengine/msn.gif";
    private static Pattern mUrlsResult4;
    private static Pattern mNoResultsLive;
}
