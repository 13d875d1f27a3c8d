package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;

/**
 * Class that implements an Google search engine.
 */
public class Google extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEngine3,
    ISearchEnginePageN, ISearchEngineParser, ISubmitter, ISearchEngine4, ISearchEngineWithLocalSettings,
    ISearchEngineBan {
    /**
     * This is keyed by engine id, as GetQueryURL looks it up with id. It is read only for local
     * ids and may be null.
     */
    private Hashtable mLocales; // (name => LocalObject object) for Google local search engine only
    /**
     * This is shared across instances. GetQueryURL reads hl values from it for Google.cn and for
     * the non-mobile ids handled in the shared tail.
     */
    private static Hashtable mDefaultLanguages; // (String id,String) id->default language
    
    /**
     * Returns the URL corresponding to the given query on the specified page index.
     * 
     * @param query The query object which contain the query string and the query type.
     * @param index The index of the results
     * @param id The id of the search engine which must build the url
     * @param sub_id sub_id for alternates urls
     * @param isFree passed on when computing the number of results per page
     * @return The URL corresponding to the given query on the specified page index.
     */
    @Override
    public URL GetQueryURL(Query query, int index, String id, int sub_id, boolean isFree)
        throws MalformedURLException, UnsupportedEncodingException {
        String url = null;
        // The query is form-encoded as UTF-8, so spaces become '+' and reserved characters are
        // percent-escaped before being placed in q=.
        String queryEncoded = URLEncoder.encode(query.GetName(), "UTF-8");
        // Every branch builds its URL on this id-specific prefix, which supplies scheme and host.
        String prefix = GetPrefixForCountry(id);
        if (id.equals("Google.base")) {
            // Google.base pages by offset instead of a stored next-page URL: start = index * 10,
            // so index 2 gives start=20. This holds on every page, including the first.
            url = prefix + "/s2/ajax?&start=" + (index * 10) + "&q=" + queryEncoded;
        } else if (index == 0) {
            if (id.equals("Google.Directory")) {
                url = prefix + "/search?hl=en&lr=&cat=gwd%2FTop&q=" + queryEncoded;
                // Set the number of returned search results:
                int resultsPerPage = GetSEResultsPerPage(this, id, sub_id, isFree);
                url += "&num=" + resultsPerPage;
            } else if (id.startsWith("Google.blog")) {
                url = prefix + "/blogsearch?q=" + queryEncoded;
                // Set the number of returned search results:
                int resultsPerPage = GetSEResultsPerPage(this, id, sub_id, isFree);
                // For Google.blog.de, sub_id 0 and 1 add German button text. Other sub_ids add
                // nothing here.
                if (id.compareTo("Google.blog.de") == 0) {
                    switch (sub_id) {
                        case 0:
                            url += "&btnG=Blogs+durchsuchen&lr=" + "&num=" + resultsPerPage;
                            break;
                        case 1:
                            if (id.equals("Google.blog.de")) {
                                url += "&btnG=Blogs+durchsuchen&lr=lang_de&ie=UTF-8";
                            }
                            break;
                    }
                }
                url += "&num=" + resultsPerPage;
            } else if (id.equals("Google.Accessible")) {
                int resultsPerPage = GetSEResultsPerPage(this, id, sub_id, isFree);
                url = prefix + "/u/accessible?cx=accessible%21" + "&q=" + queryEncoded + "&num=" + resultsPerPage;
            } else if (id.equals("Google.Scholar")) {
                // Set the number of returned search results:
                int resultsPerPage = GetSEResultsPerPage(this, id, sub_id, isFree);
                url = prefix + "/scholar?q=" + queryEncoded + "&num=" + resultsPerPage;
            } else if (id.equals("Google.Mobile")) {
                url = prefix + "/xhtml/search?mrestrict=xhtml&q=" + queryEncoded + "&btnG=Search&site=mobile";
            } else if (id.equals("Google.Mobile.Web")) {
                url = prefix + "/xhtml/search?hl=en&mrestrict=xhtml&q=" + queryEncoded + "&btnG=Search&site=search";
            } else if (id.equals("Google.Mobile.Fr")) {
                url = prefix + "/xhtml/search?mrestrict=xhtml&q=" + queryEncoded + "&btnG=Rechercher&site=mobile";
            } else if (id.equals("Google.Mobile.Fr.Web")) {
                url = prefix + "/xhtml/search?mrestrict=xhtml&q=" + queryEncoded + "&btnG=Rechercher&site=search";
            } else if (id.equals("Google.Mobile.Uk")) {
                url = prefix + "/xhtml/search?mrestrict=xhtml&q=" + queryEncoded + "&btnG=Search&site=mobile";
            } else if (id.equals("Google.Mobile.Uk.Web")) {
                url = prefix + "/xhtml/search?mrestrict=xhtml&q=" + queryEncoded + "&btnG=Search&site=search";
            } else if (id.equals("Google.Mobile.Es")) {
                url = prefix + "/xhtml/search?mrestrict=xhtml&q=" + queryEncoded + "&btnG=Search&site=mobile";
            } else if (id.equals("Google.Mobile.Es.Web")) {
                url = prefix + "/xhtml/search?mrestrict=xhtml&q=" + queryEncoded + "&btnG=Buscar&site=search";
            } else if (id.equals("Google.Mobile.De")) {
                url = prefix + "/xhtml/search?mrestrict=xhtml&q=" + queryEncoded + "&btnG=Google-Suche&site=mobile";
            } else if (id.equals("Google.Mobile.De.Web")) {
                url = prefix + "/xhtml/search?mrestrict=xhtml&q=" + queryEncoded + "&btnG=Google-Suche&site=search";
            } else if (id.equals("Google.Mobile.It")) {
                url = prefix + "/xhtml/search?mrestrict=xhtml&q=" + queryEncoded + "&btnG=Ricerca&site=mobile";
            } else if (id.equals("Google.Mobile.It.Web")) {
                url = prefix + "/xhtml/search?mrestrict=xhtml&q=" + queryEncoded + "&btnG=Ricerca&site=search";
            } else if (id.equals("Google.Mobile.Jp")) {
                url =
                    prefix + "/xhtml/search?mrestrict=chtml&q=" + queryEncoded
                        + "&btnG=%E6%A4%9C%E7%B4%A2&site=mobile";
            } else if (id.equals("Google.Mobile.Jp.Web")) {
                url = prefix + "/xhtml/search?q=" + queryEncoded + "&start=0&site=mobile&sa=N&mrestrict=chtml";
            } else if (id.startsWith("Google.News")) {
                // Every id starting with Google.News shares this URL. Only the au and In editions
                // add a ned edition parameter.
                url = prefix + "/news?q=" + queryEncoded;
                // Set the number of returned search results:
                int resultsPerPage = GetSEResultsPerPage(this, id, sub_id, isFree);
                url += "&num=" + resultsPerPage;
                // for local Google News editions add the edition parameter
                if (id.equals("Google.News.au")) {
                    url += "&ned=au&btnG=Search+News";
                }
                if (id.equals("Google.News.In")) {
                    url += "&ned=in&btnG=Search+News";
                }
            } else if (id.equals("Google.co.id")) {
                url = prefix + "/search?q=" + queryEncoded + "&start=0&sa=N";
            } else if (id.equals("Google.video")) {
                // Set the number of returned search results:
                int resultsPerPage = GetSEResultsPerPage(this, id, sub_id, isFree);
                url = prefix + "/videosearch?q=" + queryEncoded + "&sitesearch=";
                url += "&num=" + resultsPerPage;
            } else if (id.startsWith("Google.local") || id.startsWith("Google.AdWords.local")) {
                url = prefix + "/maps?f=q&hl=en&geocode=&q=" + queryEncoded + "&ie=UTF8&view=text";
                // Coordinates are added only when mLocales is set and holds an entry for this id.
                // Otherwise the plain maps text search is returned.
                if (mLocales != null) {
                    LocalObject obj = (LocalObject) mLocales.get(id);
                    if (obj != null) {
                        // The place name is encoded separately because it goes into its own near=
                        // parameter. Latitude, longitude and spans are appended through default
                        // string conversion.
                        String objName = URLEncoder.encode(obj.GetName(), "UTF-8");
                        url +=
                            "&near=" + objName + "&sll=" + obj.GetLatitude() + "," + obj.GetLongitude() + "&sspn="
                                + obj.GetLatitudeSpan() + "," + obj.GetLongitudeSpan();
                    }
                }
            } else if (id.equals("Google.eg")) {
                url = prefix + "/search?q=" + queryEncoded;
                // A sub_id outside the listed cases adds no button or meta parameter, and this
                // applies to each switch below. The URL stays a bare query.
                switch (sub_id) {
                    case 0:
                        // default query
                        url += "&btnG=%D8%A8%D8%AD%D8%AB+Google%E2%80%8F&meta=";
                        break;
                    case 1:
                        // arabic language
                        url += "&btnG=%D8%A8%D8%AD%D8%AB%21&meta=lr%3Dlang_ar";
                        break;
                    case 2:
                        // country
                        url += "&btnG=%D8%A8%D8%AD%D8%AB%21&meta=cr%3DcountryEG";
                        break;
                }
            } else if (id.equals("Google.sn")) {
                url = prefix + "/search?q=" + queryEncoded + "&btnG=Rechercher+Google&meta=";
                // The base URL already carries an empty meta=, so cases 1 and 2 append a second
                // meta parameter after it.
                switch (sub_id) {
                    case 0:
                        // default query
                        break;
                    case 1:
                        // french language
                        url += "&meta=lr%3Dlang_fr";
                        break;
                    case 2:
                        // country
                        url += "&meta=cr%3DcountrySN";
                        break;
                }
            } else if (id.equals("Google.al")) {
                url = prefix + "/search?q=" + queryEncoded + "&btnG=K%C3%ABrkim+n%C3%AB+Google";
            } else if (!(id.equals("Google.com.tw ") || // TW
                id.equals("Google.co.id") || // ID
                id.equals("Google.iran") || // IR
                id.equals("Google.video") || // videos
                id.equals("Google.image") || // images
                id.equals("Google.qa") || // qa
                id.equals("Google.AdWords.qa") || // qa
                id.equals("Google.com.sv") || // SV
                id.equals("Google.bh") || // BH
                id.equals("Google.ly") || // LY
                id.equals("Google.ke") || // KE
                id.equals("Google.ke.kiswahili") || // KE
                id.equals("Google.is") || // IS
                id.equals("Google.is.en") || // IS
                id.equals("Google.et") || // ET
                id.equals("Google.et.en") || // ET
                id.equals("Google.ba") || // BA
                id.equals("Google.ba.sr") || // BA.sr
                id.equals("Google.ba.hr") || // BA.hr
                id.equals("Google.gp") || // GP
                id.equals("Google.images.de") || // images.de
                id.equals("Google.lu.fr") || // LU.fr
                id.equals("Google.images.es") || // images.es
                id.equals("Google.images.jp") || // images.jp
                id.equals("Google.cat") || // CAT
                id.equals("Google.rs") || // RS
                id.equals("Google.ma.ma") || // MA.AR
                id.equals("Google.ma.fr") || // MA.FR
                id.equals("Google.base") || // base
                id.startsWith("Google.com.ua") || // UA
                id.startsWith("Google.cn") // CN
            )) {

                // Input and output encodings are pinned to UTF-8 so they match the encoding used
                // for q.
                url = prefix + "/search?q=" + queryEncoded + "&ie=" + "UTF-8" + "&oe=" + "UTF-8";

                // Set the number of returned search results:
                int resultsPerPage = GetSEResultsPerPage(this, id, sub_id, isFree);
                if (id.equals("Google.bd")) {
                    url +=
                        "&hl=bn&btnG=Google+%E0%A6%85%E0%A6%A8%E0%A7%81%E0%A6%B8%E0%A6%A8%E0%A7%8D%E0%A6%A7%E0%A6%BE%E0%A6%A8&meta=";
                }
                url += "&num=" + resultsPerPage;

                // filter=0 is added only for this id, on top of the usual parameters.
                if (id.equals("Google.unfiltered")) {
                    url += "&filter=0";
                }
            } else if (id.equals("Google.com.ua")) {
                url = prefix + "/search?q=" + queryEncoded + "&btnG=%D0%9F%D0%BE%D0%B8%D1%81%D0%BA&meta=";
            } else if (id.equals("Google.ma.ma")) {
                url = prefix + "/search?q=" + queryEncoded + "&btnG=%D8%A8%D8%AD%D8%AB+Google%E2%80%8F&meta=";
            } else if (id.equals("Google.ma.fr")) {
                url = prefix + "/search?q=" + queryEncoded + "&btnG=Recherche+Google&meta=";
            } else if (id.equals("Google.iran")) {
                url = prefix + "/search?q=" + queryEncoded;
                switch (sub_id) {
                    case 0:
                        // default query
                        url += "&btnG=%D8%AC%D8%B3%D8%AA%D8%AC%D9%88%D9%8A+Google&lr=";
                        break;
                    case 1:
                        // farsi language
                        url += "&btnG=%D8%A8%D9%8A%D8%A7%D8%A8&lr=lang_fa";
                        break;
                }
            } else if (id.equals("Google.image")) {
                url = prefix + "/images?q=" + queryEncoded + "&btnG=Search+Images&gbv=2";
            } else if (id.startsWith("Google.qa") || id.startsWith("Google.AdWords.qa")) {
                url = prefix + "/search?&q=" + queryEncoded;
                switch (sub_id) {
                    case 0:
                        // default query
                        url += "&btnG=%D8%A8%D8%AD%D8%AB+Google%E2%80%8F&meta=";
                        break;
                    case 1:
                        // arabic language
                        url += "&btnG=%D8%A8%D8%AD%D8%AB%21&meta=lr%3Dlang_ar";
                        break;
                    case 2:
                        // country
                        url += "&btnG=%D8%A8%D8%AD%D8%AB%21&meta=cr%3DcountryQA";
                        break;
                }
            } else if (id.startsWith("Google.com.sv")) {
                url = prefix + "/search?q=" + queryEncoded + "&btnG=Buscar+con+Google";
                switch (sub_id) {
                    case 0:
                        // default query
                        url += "&lr=";
                        break;
                    case 1:
                        // spanish language
                        url += "&lr=lang_es";
                        break;
                }
            } else if (id.equals("Google.bh")) {
                url = prefix + "/search?q=" + queryEncoded + "&btnG=%D8%A8%D8%AD%D8%AB%21";
                switch (sub_id) {
                    case 0:
                        // default query
                        url += "&lr=";
                        break;
                    case 1:
                        // arabic language
                        url += "&lr=lang_ar";
                        break;
                }
            } else if (id.equals("Google.gf")) {
                url = prefix + "/search?q=" + queryEncoded + "&btnG=Search";
            } else if (id.equals("Google.ci")) {
                url = prefix + "/search?q=" + queryEncoded;
                // Only sub_id 0 and 1 add parameters. Any other value leaves just the query.
                if (sub_id == 0) {
                    url += "&btnG=Recherche+Google";
                } else if (sub_id == 1) {
                    url += "btnG=Rechercher&lr=lang_fr";
                }
            } else if (id.equals("Google.ly")) {
                url = prefix + "/search?q=" + queryEncoded;
                if (sub_id == 0) {
                    // default query
                    url += "&btnG=%D8%A8%D8%AD%D8%AB+Google%E2%80%8F&lr=";
                } else if (sub_id == 1) {
                    // arabic language
                    url += "&btnG=%D8%A8%D8%AD%D8%AB%21&lr=lang_ar";
                }
            } else if (id.equals("Google.ke")) {
                url = prefix + "/search?q=" + queryEncoded + "&btnG=Google+Search";
            } else if (id.equals("Google.ke.kiswahili")) {
                url = prefix + "/search?q=" + queryEncoded + "&btnG=Tafuta+Google";
            } else if (id.equals("Google.is")) {
                url = prefix + "/search?q=" + queryEncoded;
                if (sub_id == 0) {
                    // default query
                    url += "&btnG=Google+leit";
                } else if (sub_id == 1) {
                    // icelandic language
                    url += "&btnG=Leita&lr=lang_is";
                }
            } else if (id.equals("Google.is.en")) {
                url = prefix + "/search?q=" + queryEncoded + "&btnG=Google+Search";
            } else if (id.equals("Google.et")) {
                url = prefix + "/search?q=" + queryEncoded;
            } else if (id.equals("Google.et.en")) {
                url = prefix + "/search?q=" + queryEncoded;
            } else if (id.equals("Google.ba")) { // BA
                url = prefix + "/search?q=" + queryEncoded;
                // Only sub_id 2 adds a country restriction for this id. sub_id 1 relies on the
                // shared language step below.
                if (sub_id == 2) {
                    url += "&meta=cr%3DcountryBA";
                }
            } else if (id.equals("Google.ba.sr")) {
                url = prefix + "/search?q=" + queryEncoded;
            } else if (id.equals("Google.ba.hr")) {
                url = prefix + "/search?q=" + queryEncoded;
            } else if (id.equals("Google.gp")) {
                url = prefix + "/search?q=" + queryEncoded;
            } else if (id.equals("Google.images.de")) {
                url = prefix + "/images?q=" + queryEncoded + "&btnG=Bilder-Suche&gbv=2";
            } else if (id.equals("Google.lu.fr")) {
                url = prefix + "/search?q=" + queryEncoded;
            } else if (id.equals("Google.images.es")) {
                url = prefix + "/images?q=" + queryEncoded + "&gbv=2";
            } else if (id.equals("Google.images.jp")) {
                url = prefix + "/images?q=" + queryEncoded + "&gbv=2";
            } else if (id.equals("Google.cat")) {
                url = prefix + "/search?q=" + queryEncoded;
                // Catalan results are requested only for sub_id 1.
                if (sub_id == 1) {
                    url += "&lr=lang_ca";
                }
            } else if (id.equals("Google.rs")) {
                url =
                    prefix + "/search?q=" + queryEncoded
                        + "&btnG=Google+%D0%BF%D1%80%D0%B5%D1%82%D1%80%D0%B0%D0%B3%D0%B0"; // :Google
                                                                                         // pretraga
                if (sub_id == 2) {
                    // This restricts to two country codes joined by an encoded "|". It is why the
                    // shared country step skips Google.rs.
                    url += "&meta=cr%3DcountryYU%7CcountryRS";
                }
            } else {
                // every other id except Google.cn gets the simplified chinese search right away
                if (id.compareTo("Google.cn") != 0) {
                    if (!id.equals("Google.blog.de")) {
                        prefix = prefix + "/search?hl=zh-CN&q=" + queryEncoded + "&btnG=%E6%90%9C%E5%B0%8B&meta=";
                    }
                    // Every id reaching this final branch except Google.cn returns here, so none
                    // of the hl, language, country or button parameters added after the if-chain
                    // are applied to it. For Google.blog.de the bare prefix is returned.
                    return new URL(prefix);
                }
                // The default language comes from the static mDefaultLanguages table keyed by id.
                // String concatenation turns an absent entry into the text "null".
                url = prefix + "/search?hl=" + ((String) mDefaultLanguages.get(id)) + "&q=" + queryEncoded;
                SearchEngineProperties prp = (SearchEngineProperties) mProperties.get(id);
                switch (sub_id) {
                    // The button value here is fixed per case. Only case 1 depends on the
                    // configured language, and it adds nothing when that language is null.
                    case 0:
                        // default
                        url += "&aq=-1&oq=&complete=1&btnG=Google+%E6%90%9C%E7%B4%A2&meta=";
                        break;
                    case 1:
                        // language
                        String lng = prp.getLanguage()[0];

                        if (lng != null) {
                            url += "&aq=-1&oq=&complete=1&btnG=Google+%E6%90%9C%E7%B4%A2&meta=lr%3Dlang_" + lng;
                        }
                        break;
                    case 2:
                        // country
                        url += "&meta=cr%3DcountryCN&aq=f";
                        break;
                }
            }
        } else {
            // For index > 0 the URL is the stored next-page link, not one built from the query.
            // Because the tail below requires index == 0, that link is returned as stored.
            // Google.base never reaches here, since its branch is tested before index.
            url = mNextPageURL;
        }
        // The exact id Google.AdWords returns before the shared tail, so it never gets hl, lr or
        // cr parameters.
        if (id.compareTo("Google.AdWords") == 0) {
            return new URL(url);
        }

        // This is the shared tail for first-page URLs only. Pages after the first reuse
        // mNextPageURL untouched. Ids containing ".Mobile." skip it, but plain "Google.Mobile" has
        // no dot after "Mobile" and so still gets it. Ids starting with Google.cn also skip it,
        // since their language and country were set in their own branch.
        if ((id.indexOf(".Mobile.") == -1) && (id.startsWith("Google.cn") == false) && (index == 0)) {
            // These ids send no hl and keep the server's default interface language.
            if (id.equals("Google") || id.equals("Google.bd") || id.equals("Google.base") ||
                id.startsWith("Google.local") || id.startsWith("Google.AdWords.local")) {
                // default language
            } else {
                // This uses the same lookup as the default language below, so an id missing from
                // mDefaultLanguages yields "&hl=null".
                url += "&hl=" + ((String) mDefaultLanguages.get(id));
            }

            // Set language...
            SearchEngineProperties prp = (SearchEngineProperties) mProperties.get(id);
            switch (sub_id) {
                case 0:
                    // default
                    break;
                case 1:
                    // language
                    String lng = prp.getLanguage()[0];

                    // Google.blog.de is excluded because its own branch already sets lr=lang_de
                    // for sub_id 1.
                    if (lng != null && !id.equals("Google.blog.de")) {
                        url += "&meta=lr%3Dlang_" + lng;
                    }
                    break;
                case 2:
                    // country
                    if (id.compareTo("Google") == 0) {
                        String ct = prp.getCountry()[0];
                        if (ct == null) {
                            break;
                        }
                        url += "&gl=" + (ct.toUpperCase());
                    } else if (!id.equals("Google.rs")) {
                        String ct = prp.getCountry()[0];
                        if (ct == null) {
                            break;
                        }
                        url += "&meta=cr%3Dcountry" + (ct.toUpperCase());
                    }
                    break;
            }

            // also restrict google.co.uk to the GB country
            if (id.compareToIgnoreCase("Google.co.uk") == 0 || id.compareToIgnoreCase("Google.AdWords.co.uk") == 0) {
                // This is appended as raw text straight after the language and country step, so it
                // continues whatever parameter value ends the URL. %7C is an encoded "|", so with
                // sub_id 2 the country restriction reads ...countryUS%7CcountryGB.
                url += "%7CcountryGB";
            }

            // Japanese search button
            if (id.compareToIgnoreCase("Google.co.jp") == 0) {
                url += "&btnG=Google+%E6%A4%9C%E7%B4%A2&lr=";
            }

            // Chinese (Taiwan) search button
            if (id.equals("Google.com.tw")) {
                url += "&btnG=%E6%90%9C%E5%B0%8B";
            }

            // German search button
            if (id.equals("Google.de")) {
                url += "&btnG=Google-Suche&meta=";
            }
        }

        // For first pages the URL is now complete. Later pages reach here with the stored
        // next-page URL unchanged.
        return new URL(url);
    }
}
