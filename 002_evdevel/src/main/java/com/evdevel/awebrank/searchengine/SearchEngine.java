package com.evdevel.awebrank.searchengine;

import com.evdevel.awebrank.Application;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class SearchEngine
{
    /**
     * Cache of loaded icons keyed by the exact resource path given to GetImageIcon. It is static,
     * so one entry serves every instance and subclass, and the shown code never removes entries.
     */
    private static HashMap mIcons = new HashMap();

    public static final String kLanguage = "ApplicationLanguage";
    /**
     * Suffixes that turn a base engine name into its country, language and language-plus-country
     * variant names. A name ending in ".lang.cntr" also ends with ".cntr", so every check on these
     * suffixes tests kLangCntr before kCntr; otherwise "Foo.lang.cntr" would be read as a country
     * variant with base "Foo.lang".
     */
    public static final String kCntr = ".cntr";
    public static final String kLang = ".lang";
    public static final String kLangCntr = ".lang.cntr";

    /**
     * Page size GetSEResultsPerPage returns for blog searches, without consulting Application or
     * Preferences.
     */
    private static final int kDefaultRestultsPerPage = 10;


    public static final String kDoCoMoUserAgent = "DoCoMo/2.0 F904i(c100;TB;W24H17)";
    public static final String kAUUserAgent = "KDDI-SA31 UP.Browser/6.2.0.7.3.129 (GUI) MMP/2.0";
    public static final String kMSNMobileUserAgent = "Mozilla/4.0 (compatible; MSIE 6.0; Windows CE; IEMobile m.n)";

    public static final String kExaleadIPhoneUserAgent = "Mozilla/5.0 (iPhone; U; CPU like Mac OS X; en) AppleWebKit/420+ (KHTML, like Gecko) Version/3.0 Mobile/1A543a Safari/419.3";

    /**
     * Maps an engine name to its classpath image path. AddSubSearchEngine fills base names, and
     * InitCountryLanguage(Hashtable) adds each suffixed variant with the base engine's image. As a
     * Hashtable it rejects null keys and values, so every registered name needs an image path.
     */
    protected Hashtable<String, String> mImagePaths = new Hashtable<String, String>();
    /**
     * Maps an engine name to its SearchEngineProperties, keyed by the same names as mImagePaths.
     * Variant names added by InitCountryLanguage point to the very same properties object as their
     * base name.
     */
    protected Hashtable<String, SearchEngineProperties> mProperties = new Hashtable<String, SearchEngineProperties>();
    protected Hashtable<String, ImageIcon> mImageObjects = new Hashtable<String, ImageIcon>();
    protected ImageIcon mImage;
    protected ArrayList mSubSearchEngineList;
    protected String mNextPageURL;

    /**
     * Cached by GetResourceBundle on first use. The locale is fixed at that moment, and later
     * locale changes do not reload it.
     */
    private static ResourceBundle mStrBundle;

    protected static final String kDir = "dir";
    protected static final String kGen = "gen";
    protected static final String kMeta = "meta";
    protected static final String kPpp = "ppp";
    protected static final String kPs = "ps";
    protected static final String kBlog = "blog";
    protected static final String kVideo = "video";
    protected static final String kImage = "image";
    protected static final String kMobile = "mobile";

    protected static final String kEncodingUTF8 = "UTF-8";
    protected static final String kEncodingISO88591 = "ISO-8859-1";
    protected static final String kEncodingISO88592 = "ISO-8859-2";
    protected static final String kEncodingISO88597 = "ISO-8859-7";
    protected static final String kEncodingWINDOWS1250 = "windows-1250";
    protected static final String kEncodingWINDOWS1251 = "windows-1251";
    protected static final String kEncodingWINDOWS1252 = "windows-1252";
    protected static final String kEncodingWINDOWS1253 = "windows-1253";
    protected static final String kEncodingWINDOWS1256 = "windows-1256";
    protected static final String kEncodingGB2312 = "gb2312";
    protected static final String kEncodingGBK = "gbk";
    protected static final String kEncodingEUCJP = "EUC-JP";
    protected static final String kEncodingEUCKR = "EUC-KR";
    protected static final String kEncodingK0I8R = "KOI8-R";
    protected static final String kEncodingSHIFTJIS = "SHIFT_JIS";


    /**
     * Classpath resource paths that GetImageIcon resolves through the class loader, so they carry
     * no leading slash and are relative to the classpath root.
     */
    protected static final String kImagePathUK = "com/evdevel/awebrank/searchengine/uk.gif";
    protected static final String kImagePathFR = "com/evdevel/awebrank/searchengine/fr.gif";
    protected static final String kImagePathDE = "com/evdevel/awebrank/searchengine/de.gif";
    protected static final String kImagePathNL = "com/evdevel/awebrank/searchengine/nl.gif";
    protected static final String kImagePathNO = "com/evdevel/awebrank/searchengine/no.gif";
    protected static final String kImagePathIT = "com/evdevel/awebrank/searchengine/it.gif";
    protected static final String kImagePathBR = "com/evdevel/awebrank/searchengine/br.gif";
    protected static final String kImagePathDK = "com/evdevel/awebrank/searchengine/dk.gif";
    protected static final String kImagePathIE = "com/evdevel/awebrank/searchengine/ie.gif";
    protected static final String kImagePathKR = "com/evdevel/awebrank/searchengine/kr.gif";
    protected static final String kImagePathNZ = "com/evdevel/awebrank/searchengine/nz.gif";
    protected static final String kImagePathAU = "com/evdevel/awebrank/searchengine/au.gif";
    protected static final String kImagePathAT = "com/evdevel/awebrank/searchengine/at.gif";
    protected static final String kImagePathFI = "com/evdevel/awebrank/searchengine/fi.gif";
    protected static final String kImagePathIN = "com/evdevel/awebrank/searchengine/in.gif";
    protected static final String kImagePathPT = "com/evdevel/awebrank/searchengine/pt.gif";
    protected static final String kImagePathES = "com/evdevel/awebrank/searchengine/es.gif";
    protected static final String kImagePathSE = "com/evdevel/awebrank/searchengine/se.gif";
    protected static final String kImagePathCA = "com/evdevel/awebrank/searchengine/ca.gif";
    protected static final String kImagePathCH = "com/evdevel/awebrank/searchengine/ch.gif";
    protected static final String kImagePathBE = "com/evdevel/awebrank/searchengine/be.gif";
    protected static final String kImagePathMX = "com/evdevel/awebrank/searchengine/mx.gif";
    protected static final String kImagePathSA = "com/evdevel/awebrank/searchengine/sa.gif";
    protected static final String kImagePathJP = "com/evdevel/awebrank/searchengine/jp.gif";
    protected static final String kImagePathUS = "com/evdevel/awebrank/searchengine/us.gif";
    protected static final String kImagePathEE = "com/evdevel/awebrank/searchengine/ee.gif";
    protected static final String kImagePathZA = "com/evdevel/awebrank/searchengine/za.gif";
    protected static final String kImagePathPL = "com/evdevel/awebrank/searchengine/pl.gif";
    protected static final String kImagePathCZ = "com/evdevel/awebrank/searchengine/cz.gif";
    protected static final String kImagePathSK = "com/evdevel/awebrank/searchengine/sk.gif";
    protected static final String kImagePathIL = "com/evdevel/awebrank/searchengine/il.gif";
    protected static final String kImagePathAE = "com/evdevel/awebrank/searchengine/ae.gif";
    protected static final String kImagePathEC = "com/evdevel/awebrank/searchengine/ec.gif";
    protected static final String kImagePathCN = "com/evdevel/awebrank/searchengine/cn.gif";
    protected static final String kImagePathMY = "com/evdevel/awebrank/searchengine/my.gif";
    protected static final String kImagePathCL = "com/evdevel/awebrank/searchengine/cl.gif";
    protected static final String kImagePathCR = "com/evdevel/awebrank/searchengine/cr.gif";
    protected static final String kImagePathHU = "com/evdevel/awebrank/searchengine/hu.gif";
    protected static final String kImagePathJE = "com/evdevel/awebrank/searchengine/je.gif";
    protected static final String kImagePathLS = "com/evdevel/awebrank/searchengine/ls.gif";
    protected static final String kImagePathTH = "com/evdevel/awebrank/searchengine/th.gif";
    protected static final String kImagePathAR = "com/evdevel/awebrank/searchengine/ar.gif";
    protected static final String kImagePathCO = "com/evdevel/awebrank/searchengine/co.gif";
    protected static final String kImagePathDO = "com/evdevel/awebrank/searchengine/do.gif";
    protected static final String kImagePathFJ = "com/evdevel/awebrank/searchengine/fj.gif";
    protected static final String kImagePathGR = "com/evdevel/awebrank/searchengine/gr.gif";
    protected static final String kImagePathHK = "com/evdevel/awebrank/searchengine/hk.gif";
    protected static final String kImagePathMT = "com/evdevel/awebrank/searchengine/mt.gif";
    protected static final String kImagePathNF = "com/evdevel/awebrank/searchengine/nf.gif";
    protected static final String kImagePathNP = "com/evdevel/awebrank/searchengine/np.gif";
    protected static final String kImagePathPA = "com/evdevel/awebrank/searchengine/pa.gif";
    protected static final String kImagePathPE = "com/evdevel/awebrank/searchengine/pe.gif";
    protected static final String kImagePathPK = "com/evdevel/awebrank/searchengine/pk.gif";
    protected static final String kImagePathPR = "com/evdevel/awebrank/searchengine/pr.gif";
    protected static final String kImagePathPY = "com/evdevel/awebrank/searchengine/py.gif";
    protected static final String kImagePathSG = "com/evdevel/awebrank/searchengine/sg.gif";
    protected static final String kImagePathUA = "com/evdevel/awebrank/searchengine/ua.gif";
    protected static final String kImagePathUY = "com/evdevel/awebrank/searchengine/uy.gif";


    protected static final String kImagePathTR = "com/evdevel/awebrank/searchengine/tr.gif";
    protected static final String kImagePathTW = "com/evdevel/awebrank/searchengine/tw.gif";
    protected static final String kImagePathVE = "com/evdevel/awebrank/searchengine/ve.gif";
    protected static final String kImagePathWP = "com/evdevel/awebrank/searchengine/wp.gif";
    protected static final String kImagePathYA = "com/evdevel/awebrank/searchengine/ya.gif";
    protected static final String kImagePathTN = "com/evdevel/awebrank/searchengine/tn.gif";
    protected static final String kImagePathVN = "com/evdevel/awebrank/searchengine/vn.gif";
    protected static final String kImagePathNI = "com/evdevel/awebrank/searchengine/ni.gif";


    protected static final String kImagePathAS = "com/evdevel/awebrank/searchengine/as.gif";
    protected static final String kImagePathBI = "com/evdevel/awebrank/searchengine/bi.gif";
    protected static final String kImagePathCD = "com/evdevel/awebrank/searchengine/cd.gif";
    protected static final String kImagePathDJ = "com/evdevel/awebrank/searchengine/dj.gif";
    protected static final String kImagePathFM = "com/evdevel/awebrank/searchengine/fm.gif";
    protected static final String kImagePathGG = "com/evdevel/awebrank/searchengine/gg.gif";
    protected static final String kImagePathGL = "com/evdevel/awebrank/searchengine/gl.gif";
    protected static final String kImagePathGM = "com/evdevel/awebrank/searchengine/gm.gif";
    protected static final String kImagePathHN = "com/evdevel/awebrank/searchengine/hn.gif";
    protected static final String kImagePathKZ = "com/evdevel/awebrank/searchengine/kz.gif";
    protected static final String kImagePathLI = "com/evdevel/awebrank/searchengine/li.gif";
    protected static final String kImagePathLU = "com/evdevel/awebrank/searchengine/lu.gif";
    protected static final String kImagePathLT = "com/evdevel/awebrank/searchengine/lt.gif";
    protected static final String kImagePathLV = "com/evdevel/awebrank/searchengine/lv.gif";
    protected static final String kImagePathMA = "com/evdevel/awebrank/searchengine/ma.gif";
    protected static final String kImagePathMS = "com/evdevel/awebrank/searchengine/ms.gif";
    protected static final String kImagePathMU = "com/evdevel/awebrank/searchengine/mu.gif";
    protected static final String kImagePathMW = "com/evdevel/awebrank/searchengine/mw.gif";
    protected static final String kImagePathPN = "com/evdevel/awebrank/searchengine/pn.gif";
    protected static final String kImagePathRO = "com/evdevel/awebrank/searchengine/ro.gif";
    protected static final String kImagePathRU = "com/evdevel/awebrank/searchengine/ru.gif";
    protected static final String kImagePathBY = "com/evdevel/awebrank/searchengine/by.gif";
    protected static final String kImagePathUZ = "com/evdevel/awebrank/searchengine/uz.gif";
    protected static final String kImagePathRW = "com/evdevel/awebrank/searchengine/rw.gif";
    protected static final String kImagePathSH = "com/evdevel/awebrank/searchengine/sh.gif";
    protected static final String kImagePathSM = "com/evdevel/awebrank/searchengine/sm.gif";
    protected static final String kImagePathVG = "com/evdevel/awebrank/searchengine/vg.gif";
    protected static final String kImagePathPH = "com/evdevel/awebrank/searchengine/ph.gif";
    protected static final String kImagePathBO = "com/evdevel/awebrank/searchengine/bo.gif";
    protected static final String kImagePathBG = "com/evdevel/awebrank/searchengine/bg.gif";


    protected static final String kImagePathHR = "com/evdevel/awebrank/searchengine/hr.gif";
    protected static final String kImagePathBD = "com/evdevel/awebrank/searchengine/bd.gif";
    protected static final String kImagePathID = "com/evdevel/awebrank/searchengine/id.gif";
    protected static final String kImagePathIR = "com/evdevel/awebrank/searchengine/ir.gif";
    protected static final String kImagePathQA = "com/evdevel/awebrank/searchengine/qatar.gif";
    protected static final String kImagePathSV = "com/evdevel/awebrank/searchengine/sv.gif";
    
    protected static final String kImagePathBH = "com/evdevel/awebrank/searchengine/bh.gif";
    protected static final String kImagePathEG = "com/evdevel/awebrank/searchengine/eg.gif";
    protected static final String kImagePathSN = "com/evdevel/awebrank/searchengine/sn.gif";

    protected static final String kImagePathLK = "com/evdevel/awebrank/searchengine/lk.gif";

    protected static final String kImagePathAL = "com/evdevel/awebrank/searchengine/al.gif";
    protected static final String kImagePathGF = "com/evdevel/awebrank/searchengine/gf.gif";
    protected static final String kImagePathCI = "com/evdevel/awebrank/searchengine/ci.gif";
    protected static final String kImagePathNG = "com/evdevel/awebrank/searchengine/ng.gif";
    protected static final String kImagePathLY = "com/evdevel/awebrank/searchengine/ly.gif";
    protected static final String kImagePathKE = "com/evdevel/awebrank/searchengine/ke.gif";
    protected static final String kImagePathIS = "com/evdevel/awebrank/searchengine/is.gif";
    protected static final String kImagePathET = "com/evdevel/awebrank/searchengine/et.gif";
    protected static final String kImagePathBA = "com/evdevel/awebrank/searchengine/ba.gif";
    protected static final String kImagePathGP = "com/evdevel/awebrank/searchengine/gp.gif";
    protected static final String kImagePathRS = "com/evdevel/awebrank/searchengine/rs.gif";
    protected static final String kImagePathQC = "com/evdevel/awebrank/searchengine/qc.gif";

    /**
     * Captures the text between '&' and the nearest ';' lazily, so "&amp;x;" yields "amp" and not
     * "amp;x". An entity split by a second '&' is never captured.
     */
    private static final Pattern kSpecialHtmlCharPattern = Pattern.compile("&([^&]*?);", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Applied to an entity that had no named match, so "&#233;" yields "233". Hex forms such as
     * "&#xE9;" do not match and stay unchanged.
     */
    private static final Pattern kSpecialHtmlCharPattern1 = Pattern.compile("#(\\d+)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Built on first use by GetHTMLSpecialCharacters. Keys are the whole entity text including '&'
     * and ';' and are matched case-sensitively, so "&Eacute;" and "&eacute;" are separate entries.
     */
    private static HashMap mHTMLSpecialCharacters;

    /**
     * Pattern groups of the URL, the title and the description of a result, in this order.
     */
    private static final int[] kURLTitleDescriptionGroups = {1, 2, 3};

    /**
     * Returns group 1 of the first match with "&amp;" and "&#38;" turned into '&', or "" when
     * there is no match. IsLastPage treats "" as the last page.
     */
    public String LastPage(String aPage, Pattern aPattern) throws Exception
    {
        // Stays "" when the pattern does not match, which IsLastPage reads as the last page.
        String aLastPage = "";
        Matcher aMatcher = aPattern.matcher(aPage);

        if (aMatcher.find())
        {
            aLastPage = aMatcher.group(1);
            // aPattern needs at least one capturing group, or group(1) throws
            // IndexOutOfBoundsException. Unlike GetURLs, no percent escapes or other entities are
            // decoded here.
            aLastPage = aLastPage.replaceAll("&amp;", "&").replaceAll("&#38;", "&");
        }
        return aLastPage;
    }

    /**
     * Plain-string form: each match adds just its normalised URL from group 1, with no title or
     * description.
     */
    public ArrayList GetURLs(ArrayList aURLs, String aPage,Pattern aPattern, String aPageEncoding) throws Exception
    {
        return GetURLs(aURLs, aPage, aPattern, aPageEncoding, false, kURLTitleDescriptionGroups);
    }

    /**
     * Like GetURLs, but when aWithTitleDescription is true each result is added as a String[] of
     * its URL, title and description, taken from groups 1, 2 and 3 of the pattern.
     */
    protected ArrayList GetURLs(ArrayList aURLs, String aPage, Pattern aPattern, String aPageEncoding, boolean aWithTitleDescription) throws Exception
    {
        return GetURLs(aURLs, aPage, aPattern, aPageEncoding, aWithTitleDescription, kURLTitleDescriptionGroups);
    }

    /**
     * Like GetURLs with the title and description flag; aGroups names the pattern groups that
     * hold the URL, the title and the description, in this order. A title or description group
     * that did not take part in the match gives null.
     */
    protected ArrayList GetURLs(ArrayList aURLs, String aPage, Pattern aPattern, String aPageEncoding, boolean aWithTitleDescription, int[] aGroups) throws Exception
    {
        // The caller's list is appended to and also returned, so results accumulate across pages
        // when the same list is passed again. A failure part-way through leaves the URLs already
        // added in aURLs.
        try
        {
            // Each find() resumes after the previous match, so matches never overlap and URLs are
            // added in page order.
            Matcher aMatcher = aPattern.matcher(aPage);

            while (aMatcher.find())
            {
                // aGroups[0] picks the URL group. The overloads without aGroups pass {1, 2, 3}.
                String aURL = aMatcher.group(aGroups[0]);

                // A URL group that took no part in the match aborts the whole page. The outer
                // catch then wraps this exception as "Error parsing page.".
                if (aURL == null)
                {
                    throw new Exception("Null pattern returned!");
                }
                else
                {
                    try
                    {
                        // Decodes repeatedly until no '%' is left, which unwraps double-encoded
                        // links: "a%253Fb" becomes "a%3Fb" and then "a?b". Each successful pass
                        // shortens the string, so the loop ends. A '%' that is not a valid escape,
                        // such as in a trailing "100%", or an unknown encoding name makes decode
                        // throw, and the catch keeps the last decoded form. Decoding also turns
                        // '+' into a space.
                        while (aURL.indexOf("%") != -1)
                        {
                            aURL = java.net.URLDecoder.decode(aURL, aPageEncoding);
                        }
                    }
                    catch (Exception e)
                    {
                        //do nothing
                    }

                    // Trimming runs after decoding, so spaces decoded from '+' or "%20" at either
                    // end are dropped too. The following steps join spaces next to a slash, e.g.
                    // "a / b" becomes "a/b", and remove line breaks inside the URL.
                    aURL = aURL.trim();
                    aURL = aURL.replaceAll("&amp;", "&");
                    aURL = aURL.replaceAll(" /", "/");
                    aURL = aURL.replaceAll("/ ", "/");
                    aURL = aURL.replaceAll("\n", "");

                    if (!aURL.toLowerCase().matches("\\w+://.*"))
                    {
                        aURL = "http://" + aURL;
                    }
                    
                    if (aWithTitleDescription)
                    {
                        // With the flag, the list holds String[] {URL, title, description}
                        // entries; without it, plain Strings. ReplaceBInUrls and AddDomainToURL
                        // cast each entry to String, so they only suit lists filled without the
                        // flag. Title and description are stored raw, with no trimming or entity
                        // decoding.
                        aURLs.add(new String[] {aURL, aMatcher.group(aGroups[1]), aMatcher.group(aGroups[2])});
                    }
                    else
                    {
                        aURLs.add(aURL);
                    }
                }
            }
        }
        catch (Throwable ex)
        {
            // Catching Throwable also turns runtime exceptions and Errors raised while matching,
            // such as a regex stack overflow on a large page, into one checked Exception with the
            // original as its cause.
            throw new Exception("Error parsing page.", ex);
        }

        return aURLs;
    }

    /**
     * Splits a suffixed engine name into its base name and option: "Foo.lang.cntr" gives ("Foo",
     * 3), "Foo.lang" gives ("Foo", 1) and "Foo.cntr" gives ("Foo", 2). A name with none of the
     * suffixes gives null rather than an option of 0. aSearchEngineName must not be null.
     */
    public SENameOption GetSearchEngineNameAndSearchOption(String aSearchEngineName)
    {
        int aSearchOption = 0;
        String kSearchEngineName=aSearchEngineName;

        if (kSearchEngineName.endsWith(kLangCntr))
        {
            kSearchEngineName = kSearchEngineName.substring(0, kSearchEngineName.indexOf(kLangCntr));
            aSearchOption = 3;
        }
        else if(kSearchEngineName.endsWith(kLang))
        {
            kSearchEngineName = kSearchEngineName.substring(0,kSearchEngineName.indexOf(kLang));
            aSearchOption = 1;
        }
        else if (kSearchEngineName.endsWith(kCntr))
        {
            kSearchEngineName = kSearchEngineName.substring(0, kSearchEngineName.indexOf(kCntr));
            aSearchOption = 2;
        }
        if(aSearchOption != 0)
        {
            return new SENameOption(aSearchOption, kSearchEngineName);
        }
        return null;
    }

    /**
     * Appends the localised language and/or country in parentheses, chosen by the suffix of
     * aMainSeasrchString. ".lang.cntr" gives aName + " (" + language + ", " + country + ")",
     * ".lang" only the language, ".cntr" only the country, and no suffix leaves aName unchanged.
     * The texts come from the keys "language." + aLanguage and "country." + aCountryName; a
     * missing key makes ResourceBundle.getString throw MissingResourceException.
     */
    public String AddLanguageCountryToDisplayName(String aName, String aMainSeasrchString, String aLanguage, String aCountryName)
    {
        String StrToAdd = "";
        String kCountryName = null;
        String kLanguageName = null;

        if (aMainSeasrchString.endsWith(kLangCntr))
        {
            ResourceBundle aStrBundle = GetResourceBundle();
            kLanguageName = aStrBundle.getString("language." + aLanguage);
            kCountryName = aStrBundle.getString("country." + aCountryName);
            StrToAdd = " (" + kLanguageName + ", " + kCountryName + ")";
        }
        else if (aMainSeasrchString.endsWith(kLang))
        {
            ResourceBundle aStrBundle = GetResourceBundle();
            kLanguageName = aStrBundle.getString("language." + aLanguage);
            StrToAdd = " (" + kLanguageName + ")";
        }
        else if(aMainSeasrchString.endsWith(kCntr))
        {
            ResourceBundle aStrBundle = GetResourceBundle();
            kCountryName = aStrBundle.getString("country." + aCountryName);
            StrToAdd = " (" + kCountryName + ")";
        }

        return aName + StrToAdd;
    }

    /**
     * Returns the base name with any of the three suffixes removed, e.g. "Foo.cntr" gives "Foo".
     * Unlike GetSearchEngineNameAndSearchOption, it returns a plain name unchanged instead of
     * null.
     */
    public String GetSearchEngineName(String aEngineName)
    {
    	String kEngineName = aEngineName;
    	
	if (kEngineName.endsWith(kLangCntr))
        {
    		kEngineName = kEngineName.substring(0, kEngineName.indexOf(kLangCntr));
        }
        else if(kEngineName.endsWith(kLang))
        {
        	kEngineName = kEngineName.substring(0,kEngineName.indexOf(kLang));
        }
        else if (kEngineName.endsWith(kCntr))
        {
        	kEngineName = kEngineName.substring(0, kEngineName.indexOf(kCntr));
        }
    	return kEngineName;
    }

    /**
     * Returns true only for an empty aLastPage, the value LastPage gives when no next-page link
     * matched. A non-empty aLastPage gives false, except at page index 0, where it throws "Empty
     * result array." instead. aLastPage must not be null.
     */
    public boolean IsLastPage(int aPageIndex, String aLastPage) throws Exception
    {
        boolean aLastPageFound = (aLastPage.length() == 0);

        if ((!aLastPageFound) && (aPageIndex == 0))
        {
            throw new Exception("Empty result array.");
        }
        return aLastPageFound;
    }

    /**
     * Joins a prefix and a next-page suffix, e.g. "base" and "?p=2" give "base?p=2". A null or
     * empty suffix, or a null prefix, gives "", which IsLastPage treats as the last page. An empty
     * prefix is allowed and returns the suffix alone.
     */
    protected String GetNextWithPrefix(String aPrefix, String aSuffix)
    {
        if ((aSuffix == null) || (aPrefix == null) || (aSuffix.length() == 0))
        {
            return "";
        }
        else
        {
            return aPrefix + aSuffix;
        }
    }

    /**
     * Loads an icon from a classpath resource path and caches it in the static mIcons, so every
     * later call with the same path returns the same ImageIcon object.
     */
    public ImageIcon GetImageIcon(String s)
    {
        ImageIcon icon = (ImageIcon)mIcons.get(s);
        if(icon != null) return icon;

        // Resolved through the class loader, so s is taken from the classpath root.
        URL url = getClass().getClassLoader().getResource(s);
        String url2 = url.toString();
        int idx = url2.indexOf("jar:file://");
        // A home directory starting with two backslashes is a Windows UNC path on a network share.
        boolean isNetworkDrive = System.getProperty("user.home").startsWith("\\\\");
        // outside network drives, rewrite "jar:file://" as "jar:file:/"
        if (!isNetworkDrive && idx != -1)
        {
            String url3 = url2.substring(idx + 11);
            try
            {
                url = new URL ("jar:file:/" + url3);
            }
            catch (MalformedURLException ex)
            {
            }
        }

        // An ImageIcon whose image failed to load is still created and cached here, so later calls
        // with that path return the same icon without retrying.
        icon = new ImageIcon(url);
        mIcons.put(s, icon);
        return icon;
    }

    /**
     * Registers one engine under aSearchEngineName with a single country and a single language. A
     * second call with the same name replaces both its image path and its properties. A null name
     * or image name makes the Hashtable put throw NullPointerException. The properties constructor
     * takes the country array before the language array, the reverse of this method's parameters.
     */
    protected void AddSubSearchEngine(String aSearchEngineName, String anImageName, String aLanguage, String aCountry, boolean aCountryOnly, boolean aLanguageOnly,String aSearchPath)
    {
        mImagePaths.put(aSearchEngineName, anImageName);

        String [] aLang = {aLanguage};
        String [] aCntr = {aCountry};

        SearchEngineProperties aProps = new SearchEngineProperties(aCntr,aLang,aSearchPath,aCountryOnly,aLanguageOnly,anImageName);

        mProperties.put(aSearchEngineName,aProps);
    }

    /**
     * For each base engine in aProperties, adds the variant names whose flag is set in its
     * SearchEngineProperties: name + ".cntr" for isSearchInCountry, + ".lang" for
     * isSearchInLanguage and + ".lang.cntr" for isSearchInLanguageCountry. Each variant maps to
     * the same properties object and, in aCountries, to the base name's image. For example, base
     * "Foo" with the country and language flags set adds "Foo.cntr" and "Foo.lang" to both tables.
     */
    protected void InitCountryLanguage(Hashtable aCountries, Hashtable aProperties)
    {
        String aImageName = null;
        // Variant entries are collected here and added after the loop, because putting into
        // aProperties while its entry-set iterator runs would make the iterator fail. aCountries
        // is written directly, which needs it to be a different table from aProperties.
        Hashtable aTable = new Hashtable();
        for (Iterator aSearchEnginesEs = aProperties.entrySet().iterator(); aSearchEnginesEs.hasNext();)
        {
            Map.Entry aSearchEngine = (Map.Entry) aSearchEnginesEs.next();
            String aName = (String)aSearchEngine.getKey();
            SearchEngineProperties aPropObj = (SearchEngineProperties)aSearchEngine.getValue();

            // Reset for each engine so one engine's image never carries over to the next.
            aImageName = null;
            if (aPropObj.isSearchInCountry())
            {
                String aNameCntr = aName + kCntr;
                aImageName = (String) aCountries.get(aName);
                // aCountries is a Hashtable, so a base engine with any variant flag set must
                // already have an image there, or put throws NullPointerException.
                aCountries.put(aNameCntr,aImageName);
                aTable.put(aNameCntr,aPropObj);
            }

            if (aPropObj.isSearchInLanguage())
            {
                String aNameLang = aName + kLang;
                // Reuses the lookup from the country branch when that branch ran.
                if (aImageName == null)
                {
                    aImageName = (String) aCountries.get(aName);
                }

                aCountries.put(aNameLang,aImageName);
                aTable.put(aNameLang,aPropObj);
            }

            if (aPropObj.isSearchInLanguageCountry())
            {
                String aNameLangCntr = aName + kLangCntr;
                if (aImageName == null)
                {
                    aImageName = (String) aCountries.get(aName);
                }

                aCountries.put(aNameLangCntr,aImageName);
                aTable.put(aNameLangCntr, aPropObj);
            }
        }
        // Running the method again on the same table would also expand the variants added by this
        // run, e.g. "Foo.cntr" into "Foo.cntr.cntr", because they share the base properties and
        // its flags.
        aProperties.putAll(aTable);
    }

    /**
     * The same for engines whose properties carry their image path: the suffixed names get the
     * base engine's image in mImagePaths.
     */
    protected void InitCountryLanguage(Hashtable aProperties)
    {
        InitCountryLanguage(mImagePaths, aProperties);
    }

    /**
     * Builds the base name, a space, then the localised country from the key "country." +
     * aCountry; "Foo" and "DE" give "Foo " followed by that entry's text. A missing key throws
     * MissingResourceException.
     */
    public String GetDisplayName(String aSubEngineName, String aCountry)
    {
        String [] aLanguage = null;
        ResourceBundle aStrBundle = GetResourceBundle();

        return  aSubEngineName + " " + aStrBundle.getString("country." + aCountry);
    }

    /**
     * Same as GetDisplayName, but with the key "language." + aLanguage.
     */
    public String GetDisplayNameLang(String aSubEngineName, String aLanguage)
    {
        String [] aCountry = null;
        ResourceBundle aStrBundle = GetResourceBundle();

        return  aSubEngineName + " " + aStrBundle.getString("language." + aLanguage);
    }

    /**
     * The locale comes from Application, and it also decides which bundle GetResourceBundle loads
     * on its first call.
     */
    public static Locale GetLocale()
    {
        return Application.GetLocale();
    }

    /**
     * The base name is this class's fully qualified name, so the property files sit beside it on
     * the classpath, with the usual ResourceBundle fallback to the default file when no
     * locale-specific one exists.
     */
    public static ResourceBundle GetResourceBundle()
    {
        if (mStrBundle == null)
            mStrBundle = ResourceBundle.getBundle("com.evdevel.awebrank.searchengine.SearchEngine", GetLocale());

        return mStrBundle;
    }

    /**
     * Maps an engine's capabilities to an option: 2 when it can search by country, else 1 when it
     * can search by language, else 0. Country wins when both are possible, and 3 is never
     * returned.
     */
    public static int GetSEDefaultOption(ISearchEngine aSearchEngine, String aSEName)
    {
        boolean aSearchInLang = aSearchEngine.GetSearchInLanguage(aSEName);
        if (aSearchEngine.GetSearchInCountry(aSEName))
            return 2;
        else if(aSearchInLang)
            return 1;

        return 0;
    }

    /**
     * Reads the user's stored option for aSeName from this package's Preferences node, defaulting
     * through GetSEDefaultOption. getInt also returns that default for a stored value that is not
     * an integer. A stored value outside 0 to 2, including 3, is replaced by the default as well.
     */
    static int GetSECountryLanguageOption(ISearchEngine aSearchEngine, String aSeName)
    {
        Preferences aNode = Preferences.userNodeForPackage(SearchEngine.class);
        int aOption = aNode.getInt(aSeName, GetSEDefaultOption(aSearchEngine, aSeName));
        //fall back to the default when the stored option is out of range
        if (aOption < 0 || aOption > 2)
            aOption = GetSEDefaultOption(aSearchEngine, aSeName);
        return aOption;
    }

    /**
     * Returns 10 for blog searches. Otherwise it asks Application for the size stored under the
     * hash code of the engine name with its option suffix, e.g. "Foo" with option 2 uses
     * "Foo.cntr".hashCode(). Options other than 1 and 2, including 3, use the bare name.
     */
    static int GetSEResultsPerPage(ISearchEngine3 aSearchEngine, String aSeName, int aSEOption, boolean aIsBlogSearch)
    {
        if (aIsBlogSearch)
        {
            return kDefaultRestultsPerPage;
        }
        
        try
        {
            String aSENameOption = aSeName;
            if (aSEOption == 1)
            {
                aSENameOption = aSENameOption + kLang;
            }
            else if (aSEOption == 2)
            {
                aSENameOption = aSENameOption + kCntr;
            }

            return Application.GetSearchEngineResultsPerPage(aSENameOption.hashCode());
        }
        catch (NoSuchMethodError anErr)
        {
            // NoSuchMethodError appears when the Application class present at run time has no
            // GetSearchEngineResultsPerPage method. The fallback reads a "page" child node of this
            // package's Preferences keyed by the bare engine name, ignoring aSEOption, with the
            // engine's first page option as the default.
            String aPageKeyNode = "page";
            Preferences aNode = Preferences.userNodeForPackage(SearchEngine.class);
            aNode = aNode.node(aPageKeyNode);
            return aNode.getInt(aSeName, aSearchEngine.GetPageOptions(aSeName)[0]);
        }
    }

    /**
     * Returns only the ASCII digits of a count text, e.g. "About 1,234,567 results" gives
     * "1234567". Null, empty or digit-free input gives "0". Digits of separate numbers are joined,
     * so "1 - 10 of 200" gives "110200"; the matched text should hold just the count.
     */
    public static String GetSearchResults(String aMatchStatsResult)
    {
        if ((aMatchStatsResult == null) || (aMatchStatsResult.length() == 0))
        {
            return "0";
        }

        // The capacity is the input length, the most digits the result can hold.
        StringBuffer aResult = new StringBuffer(aMatchStatsResult.length());
        for (int i=0; i<aMatchStatsResult.length(); ++i)
        {
            if ((aMatchStatsResult.charAt(i) >= '0') && (aMatchStatsResult.charAt(i) <= '9'))
            {
                aResult.append(aMatchStatsResult.charAt(i));
            }
        }

        if (aResult.toString().length() == 0)
        {
            return "0";
        }
        else
        {
            return aResult.toString();
        }
    }

    /**
     * Rounds aPos / aPageResultCount up. Position 25 at 10 per page gives 2 with remainder 5, so
     * page 3; position 20 gives exactly 2, and 0 gives 0. aPageResultCount must not be 0, or the
     * division throws ArithmeticException.
     */
    protected int GetPageAproximationForPosition(int aPos, int aPageResultCount)
    {
        int aPage = 0;
        aPage = aPos / aPageResultCount;

        if (aPos % aPageResultCount != 0)
            aPage ++;

        return aPage;
    }

    /**
     * Strips HTML tags from every URL in aUrls and writes the results back into the same list
     * object, so references the caller holds see the change; e.g. "a<b>b</b><wbr>c" becomes "abc".
     * Every entry must be a String.
     */
    protected void ReplaceBInUrls(ArrayList aUrls)
    {
        ArrayList aUrlsToAdd = new ArrayList();
        String aUrl = null;
        for (Iterator aUrlIterator = aUrls.iterator();aUrlIterator.hasNext();)
        {
            aUrl = (String)aUrlIterator.next();
            // The named tags go first, and the final "<[^>]*?>" removes any other tag, such as
            // "<span class=x>", up to its first '>'.
            aUrlsToAdd.add(aUrl.replaceAll("<b>", "").replaceAll("</b>", "").replaceAll("<wbr>","").replaceAll("<wbr/>","").replaceAll("<strong>","").replaceAll("<strong/>","").replaceAll("</strong>","").replaceAll("<[^>]*?>",""));
        }

        // Old entries are removed from the front one by one and the new ones appended, so aUrls
        // keeps its original order.
        while(aUrls.size() > 0)
        {
            aUrls.remove(0);
        }

        aUrls.addAll(aUrlsToAdd);
    }

    /**
     * Appends to aTitles the group 1 of every match in aPage, for engines whose results are names
     * (businesses, products) rather than links: tags are removed, HTML entities decoded and runs of
     * whitespace collapsed. Failures are wrapped as in GetURLs. aPageEncoding is the encoding the
     * page was read with; the text is already decoded, so it only keeps the call form of GetURLs.
     */
    protected ArrayList GetTitles(ArrayList aTitles, String aPage, Pattern aPattern, String aPageEncoding) throws Exception
    {
        try
        {
            Matcher aMatcher = aPattern.matcher(aPage);

            while (aMatcher.find())
            {
                // A title group that took no part in the match aborts the page, just like a
                // missing URL group in GetURLs.
                String aTitle = aMatcher.group(1);
                if (aTitle == null)
                {
                    throw new Exception("Null pattern returned!");
                }
                // Tags are removed before entities are decoded, so escaped markup such as
                // "&lt;b&gt;" survives as the literal text "<b>" instead of being stripped.
                aTitle = ReplaceHTMLSpecialEntities(aTitle.replaceAll("<[^>]*?>", ""));
                // Whitespace runs, including line breaks and the plain spaces "&nbsp;" decodes to,
                // collapse to one space: "A \n  B" gives "A B".
                aTitles.add(aTitle.replaceAll("\\s+", " ").trim());
            }
        }
        catch (Throwable ex)
        {
            throw new Exception("Error parsing page.", ex);
        }

        return aTitles;
    }
    
    /**
     * Percent-encodes each char at or above 0x80 as its UTF-8 bytes in lower-case hex and passes
     * every ASCII char through, '%' and space included, so text already percent-encoded is not
     * encoded again. Null gives null. For 'é' (U+00E9), the two-byte branch gives 0xC0 | 3 = 0xC3
     * and 0x80 | 0x29 = 0xA9, written "%c3%a9"; '€' (U+20AC) gives "%e2%82%ac".
     */
    protected static String EncodeURL(String url)
    {
        if (url == null)
            return null;
        StringBuffer encodedURL = new StringBuffer();
        char ch;
        for (int i = 0; i < url.length(); i++)
        {
            ch = url.charAt(i);
            if ( (ch >= 'a' && ch <= 'z')||
                 (ch >= 'A' && ch <= 'Z')||
                 (ch >= '0' && ch <= '9') ||
                 ch == '.' || ch == ':' || ch == '&' || ch == '@' ||
                 ch == '/' || ch == '?' || ch == '+' || ch == '=' ||
                 ch == '-' || ch == '$' || ch == ';' || ch == '.' ||
                 ch == '_' || ch == '!' || ch == '*' || ch == '(' ||
                 ch == ')' || ch == ',' || ch == '%'
                )
                encodedURL.append(ch);
            else if (ch < 0x80)
                encodedURL.append(ch);
            else if (ch < 0x800)
            {
                // Two-byte form: the top 5 bits of the char follow the 110 prefix of 0xc0, and the
                // low 6 bits follow the 10 prefix of 0x80.
                encodedURL.append("%");
                encodedURL.append( Integer.toHexString( 0xc0 | (ch >> 6)) );
                encodedURL.append("%");
                encodedURL.append( Integer.toHexString( 0x80 | (ch & 0x3f)) );
            }
            else if (ch < 0x10000)
            {
                // Three-byte form: 4, 6 and 6 bits of the char behind the prefixes 0xe0, 0x80 and
                // 0x80.
                encodedURL.append("%");
                encodedURL.append( Integer.toHexString( 0xe0 | (ch >> 12)) );
                encodedURL.append("%");
                encodedURL.append( Integer.toHexString( 0x80 | ((ch >> 6) & 0x3f)) );
                encodedURL.append("%");
                encodedURL.append( Integer.toHexString( 0x80 | (ch & 0x3f)) );
            }
            else
            {
                encodedURL.append("%");
                encodedURL.append( Integer.toHexString( 0xf0 | (ch >> 18)) );
                encodedURL.append("%");
                encodedURL.append( Integer.toHexString( 0x80 | ((ch >> 12) & 0x3f)) );
                encodedURL.append("%");
                encodedURL.append( Integer.toHexString( 0x80 | ((ch >> 6) & 0x3f)) );
                encodedURL.append("%");
                encodedURL.append( Integer.toHexString( 0x80 | (ch & 0x3f)) );
            }
        }
        return encodedURL.toString();
    }

    protected ArrayList GetURLsLocale(ArrayList aURLs, String aPage,Pattern aPattern, String aPageEncoding) throws Exception
    {
        try
        {
            Matcher aMatcher = aPattern.matcher(aPage);

            while (aMatcher.find())
            {
                String aURL = aMatcher.group(1);
                // containsBAndBr ends up true only when group 2 is present and non-empty.
                boolean containsBAndBr = true;
                String aSecondGroup = null;

                try
                {
                    aSecondGroup = aMatcher.group(2);
                    if (aSecondGroup == null || aSecondGroup.length() == 0)
                        containsBAndBr = false;
                    else
                        aURL = aSecondGroup;
                }
                catch(IndexOutOfBoundsException anExcept)
                {
                    // group(2) throws IndexOutOfBoundsException when the pattern has fewer than
                    // two groups, which selects the group-1 path.
                    containsBAndBr = false;
                }

                if (!containsBAndBr)
                {
                    // The replacements "\\:" and "\\?" escape the character for replaceAll,
                    // yielding a plain ':' and '?', so "a%3Fb" becomes "a?b". If group 1 took no
                    // part in the match, the null here throws and the outer catch wraps it.
                    aURLs.add(ReplaceHTMLSpecialEntities(aURL.replaceAll("<b>", "").replaceAll("</b>", "").replaceAll("%3A", "\\:").replaceAll("%3F", "\\?")));
                }
                else
                {
                    if (aURL == null)
                    {
                        throw new Exception("Null pattern returned!");
                    }
                    else
                    {
                        try
                        {
                            // The same repeated decoding and clean-up as in GetURLs, applied to
                            // the group-2 URL.
                            while (aURL.indexOf("%") != -1)
                            {
                                aURL = java.net.URLDecoder.decode(aURL, aPageEncoding);
                            }
                        }
                        catch (Exception aEx)
                        {
                            //do nothing
                        }
                        
                        aURL = aURL.trim();
                        aURL = aURL.replaceAll("&amp;", "&");
                        aURL = aURL.replaceAll(" /", "/");
                        aURL = aURL.replaceAll("/ ", "/");
                        aURL = aURL.replaceAll("\n", "");

                        if (!aURL.toLowerCase().matches("\\w+://.*"))
                        {
                            aURL = "http://" + aURL;
                        }
                        aURLs.add(aURL);
                    }
                }
            }
        }
        catch (Throwable ex)
        {
            throw new Exception("Error parsing page.", ex);
        }

        return aURLs;
    }

    /**
     * Decodes HTML entities in two passes. First it collects each distinct entity that resolves,
     * through the named table or as a decimal "&#n;" reference; then it replaces every occurrence
     * of each collected entity in one replaceAll. Entities it cannot resolve, such as "&foo;", are
     * left as they are, and null gives null.
     */
    public static String ReplaceHTMLSpecialEntities(String aPage)
    {
        if (aPage == null)
        {
            return null;
        }

        HashMap aSpecialCharacters = null;

        Matcher aMatcher = kSpecialHtmlCharPattern.matcher(aPage);
        while (aMatcher.find())
        {
            // Group 1 is the text between '&' and ';'. It is rebuilt with both delimiters so it
            // has the table's key form, e.g. "eacute" becomes "&eacute;".
            String aSpecialCharGroup = aMatcher.group(1);
            StringBuffer aSpecialChar = new StringBuffer("&");
            aSpecialChar.append(aSpecialCharGroup);
            aSpecialChar.append(";");

            Character aSpecialCharValue = (Character) GetHTMLSpecialCharacters().get(aSpecialChar.toString());
            if (aSpecialCharValue == null)
            {
                Matcher aMatcher1 = kSpecialHtmlCharPattern1.matcher(aSpecialChar.toString());
                if (aMatcher1.find())
                {
                    String aSpecialCharCode = aMatcher1.group(1);
                    try
                    {
                        // A number too large for an int throws NumberFormatException, and the
                        // continue skips that entity; "&#65;" gives 'A'.
                        int aSpecialCharCodeNr = Integer.valueOf(aSpecialCharCode);
                        aSpecialCharValue = new Character((char)aSpecialCharCodeNr);
                    }
                    catch (Exception ex)
                    {
                        continue;
                    }
                }
                else
                {
                    continue;
                }
            }

            // The map is created only once an entity resolves, so a page without any ends at the
            // check below and is returned as the same string.
            if (aSpecialCharacters == null)
            {
                aSpecialCharacters = new HashMap();
            }
            // Keyed by entity text, so an entity repeated many times is stored once and replaced
            // everywhere in one pass.
            aSpecialCharacters.put(aSpecialChar.toString(), aSpecialCharValue);
        }

        if ((aSpecialCharacters == null) || (aSpecialCharacters.size() == 0))
        {
            return aPage;
        }

        for (Iterator aSCIterator = aSpecialCharacters.entrySet().iterator();aSCIterator.hasNext();)
        {
            Map.Entry aSCEntry = (Map.Entry)aSCIterator.next();

            String aSCKey = (String)aSCEntry.getKey();
            Character aSCValue = (Character)aSCEntry.getValue();
            String aSCReplacementValue = null;
            // The replacement string of replaceAll treats '\' and '$' as group references, so
            // those two are escaped. For example, "&#36;" has to become "\$" to come out as a
            // literal '$'. CR and LF entities are dropped instead of inserted.
            switch (aSCValue.charValue())
            {
                case '\\': aSCReplacementValue = "\\\\"; break;
                case '$': aSCReplacementValue = "\\$"; break;
                case '\n': aSCReplacementValue = ""; break;
                case '\r': aSCReplacementValue = ""; break;
                default: aSCReplacementValue = aSCValue.toString();
            }

            try
            {
                // The entity text is used as a regex, where letters, digits and '#' match
                // themselves. A key that fails to compile, such as "&(#1;", throws, and that
                // entity is left undecoded.
                aPage = aPage.replaceAll(aSCKey, aSCReplacementValue);
            }
            catch (Exception ex)
            {
                //no op
            }
        }

        return aPage;
    }

    /**
     * Built once on first use and shared by all callers as the named-entity table for
     * ReplaceHTMLSpecialEntities. Several spellings map to one character, e.g. "&brvbar;" and
     * "&brkbar;", and "&nbsp;" maps to a plain space, so later steps treat it like any other
     * whitespace.
     */
    private static HashMap GetHTMLSpecialCharacters()
    {
        if (mHTMLSpecialCharacters == null)
        {
            mHTMLSpecialCharacters = new HashMap();
            mHTMLSpecialCharacters.put("&apos;", new Character('\''));
            mHTMLSpecialCharacters.put("&quot;", new Character('"'));
            mHTMLSpecialCharacters.put("&amp;", new Character('&'));
            mHTMLSpecialCharacters.put("&frasl;", new Character('/'));

            mHTMLSpecialCharacters.put("&lt;", new Character('<'));
            mHTMLSpecialCharacters.put("&gt;", new Character('>'));
            mHTMLSpecialCharacters.put("&ndash;", new Character('\u0096'));
            mHTMLSpecialCharacters.put("&mdash;", new Character('\u0097'));


            mHTMLSpecialCharacters.put("&nbsp;", new Character('\u0020'));
            mHTMLSpecialCharacters.put("&iexcl;", new Character('\u00A1'));
            mHTMLSpecialCharacters.put("&cent;", new Character('\u00A2'));
            mHTMLSpecialCharacters.put("&pound;", new Character('\u00A3'));
            mHTMLSpecialCharacters.put("&curren;", new Character('\u00A4'));
            mHTMLSpecialCharacters.put("&yen;", new Character('\u00A5'));
            mHTMLSpecialCharacters.put("&brvbar;", new Character('\u00A6'));
            mHTMLSpecialCharacters.put("&brkbar;", new Character('\u00A6'));
            mHTMLSpecialCharacters.put("&sect;", new Character('\u00A7'));
            mHTMLSpecialCharacters.put("&uml;", new Character('\u00A8'));
            mHTMLSpecialCharacters.put("&die;", new Character('\u00A8'));
            mHTMLSpecialCharacters.put("&copy;", new Character('\u00A9'));
            mHTMLSpecialCharacters.put("&ordf;", new Character('\u00AA'));
            mHTMLSpecialCharacters.put("&laquo;", new Character('\u00AB'));
            mHTMLSpecialCharacters.put("&not;", new Character('\u00AC'));
            mHTMLSpecialCharacters.put("&shy;", new Character('\u00AD'));
            mHTMLSpecialCharacters.put("&reg;", new Character('\u00AE'));
            mHTMLSpecialCharacters.put("&macr;", new Character('\u00AF'));
            mHTMLSpecialCharacters.put("&hibar;", new Character('\u00AF'));
            mHTMLSpecialCharacters.put("&deg;", new Character('\u00B0'));
            mHTMLSpecialCharacters.put("&plusmn;", new Character('\u00B1'));
            mHTMLSpecialCharacters.put("&sup2;", new Character('\u00B2'));
            mHTMLSpecialCharacters.put("&sup3;", new Character('\u00B3'));
            mHTMLSpecialCharacters.put("&acute;", new Character('\u00B4'));
            mHTMLSpecialCharacters.put("&micro;", new Character('\u00B5'));
            mHTMLSpecialCharacters.put("&para;", new Character('\u00B6'));
            mHTMLSpecialCharacters.put("&middot;", new Character('\u00B7'));
            mHTMLSpecialCharacters.put("&cedil;", new Character('\u00B8'));
            mHTMLSpecialCharacters.put("&sup1;", new Character('\u00B9'));
            mHTMLSpecialCharacters.put("&ordm;", new Character('\u00BA'));
            mHTMLSpecialCharacters.put("&raquo;", new Character('\u00BB'));
            mHTMLSpecialCharacters.put("&frac14;", new Character('\u00BC'));
            mHTMLSpecialCharacters.put("&frac12;", new Character('\u00BD'));
            mHTMLSpecialCharacters.put("&frac34;", new Character('\u00BE'));
            mHTMLSpecialCharacters.put("&iquest;", new Character('\u00BF'));
            mHTMLSpecialCharacters.put("&Agrave;", new Character('\u00C0'));
            mHTMLSpecialCharacters.put("&Aacute;", new Character('\u00C1'));
            mHTMLSpecialCharacters.put("&Acirc;", new Character('\u00C2'));
            mHTMLSpecialCharacters.put("&Atilde;", new Character('\u00C3'));
            mHTMLSpecialCharacters.put("&Auml;", new Character('\u00C4'));
            mHTMLSpecialCharacters.put("&Aring;", new Character('\u00C5'));
            mHTMLSpecialCharacters.put("&AElig;", new Character('\u00C6'));
            mHTMLSpecialCharacters.put("&Ccedil;", new Character('\u00C7'));
            mHTMLSpecialCharacters.put("&Egrave;", new Character('\u00C8'));
            mHTMLSpecialCharacters.put("&Eacute;", new Character('\u00C9'));
            mHTMLSpecialCharacters.put("&Ecirc;", new Character('\u00CA'));
            mHTMLSpecialCharacters.put("&Euml;", new Character('\u00CB'));
            mHTMLSpecialCharacters.put("&Igrave;", new Character('\u00CC'));
            mHTMLSpecialCharacters.put("&Iacute;", new Character('\u00CD'));
            mHTMLSpecialCharacters.put("&Icirc;", new Character('\u00CE'));
            mHTMLSpecialCharacters.put("&Iuml;", new Character('\u00CF'));
            mHTMLSpecialCharacters.put("&ETH;", new Character('\u00D0'));
            mHTMLSpecialCharacters.put("&Ntilde;", new Character('\u00D1'));
            mHTMLSpecialCharacters.put("&Ograve;", new Character('\u00D2'));
            mHTMLSpecialCharacters.put("&Oacute;", new Character('\u00D3'));
            mHTMLSpecialCharacters.put("&Ocirc;", new Character('\u00D4'));
            mHTMLSpecialCharacters.put("&Otilde;", new Character('\u00D5'));
            mHTMLSpecialCharacters.put("&Ouml;", new Character('\u00D6'));
            mHTMLSpecialCharacters.put("&times;", new Character('\u00D7'));
            mHTMLSpecialCharacters.put("&Oslash;", new Character('\u00D8'));
            mHTMLSpecialCharacters.put("&Ugrave;", new Character('\u00D9'));
            mHTMLSpecialCharacters.put("&Uacute;", new Character('\u00DA'));
            mHTMLSpecialCharacters.put("&Ucirc;", new Character('\u00DB'));
            mHTMLSpecialCharacters.put("&Uuml;", new Character('\u00DC'));
            mHTMLSpecialCharacters.put("&Yacute;", new Character('\u00DD'));
            mHTMLSpecialCharacters.put("&THORN;", new Character('\u00DE'));
            mHTMLSpecialCharacters.put("&szlig;", new Character('\u00DF'));
            mHTMLSpecialCharacters.put("&agrave;", new Character('\u00E0'));
            mHTMLSpecialCharacters.put("&aacute;", new Character('\u00E1'));
            mHTMLSpecialCharacters.put("&acirc;", new Character('\u00E2'));
            mHTMLSpecialCharacters.put("&atilde;", new Character('\u00E3'));
            mHTMLSpecialCharacters.put("&auml;", new Character('\u00E4'));
            mHTMLSpecialCharacters.put("&aring;", new Character('\u00E5'));
            mHTMLSpecialCharacters.put("&aelig;", new Character('\u00E6'));
            mHTMLSpecialCharacters.put("&ccedil;", new Character('\u00E7'));
            mHTMLSpecialCharacters.put("&egrave;", new Character('\u00E8'));
            mHTMLSpecialCharacters.put("&eacute;", new Character('\u00E9'));
            mHTMLSpecialCharacters.put("&ecirc;", new Character('\u00EA'));
            mHTMLSpecialCharacters.put("&euml;", new Character('\u00EB'));
            mHTMLSpecialCharacters.put("&igrave;", new Character('\u00EC'));
            mHTMLSpecialCharacters.put("&iacute;", new Character('\u00ED'));
            mHTMLSpecialCharacters.put("&icirc;", new Character('\u00EE'));
            mHTMLSpecialCharacters.put("&iuml;", new Character('\u00EF'));
            mHTMLSpecialCharacters.put("&eth;", new Character('\u00F0'));
            mHTMLSpecialCharacters.put("&ntilde;", new Character('\u00F1'));
            mHTMLSpecialCharacters.put("&ograve;", new Character('\u00F2'));
            mHTMLSpecialCharacters.put("&oacute;", new Character('\u00F3'));
            mHTMLSpecialCharacters.put("&ocirc;", new Character('\u00F4'));
            mHTMLSpecialCharacters.put("&otilde;", new Character('\u00F5'));
            mHTMLSpecialCharacters.put("&ouml;", new Character('\u00F6'));
            mHTMLSpecialCharacters.put("&divide;", new Character('\u00F7'));
            mHTMLSpecialCharacters.put("&oslash;", new Character('\u00F8'));
            mHTMLSpecialCharacters.put("&ugrave;", new Character('\u00F9'));
            mHTMLSpecialCharacters.put("&uacute;", new Character('\u00FA'));
            mHTMLSpecialCharacters.put("&ucirc;", new Character('\u00FB'));
            mHTMLSpecialCharacters.put("&uuml;", new Character('\u00FC'));
            mHTMLSpecialCharacters.put("&yacute;", new Character('\u00FD'));
            mHTMLSpecialCharacters.put("&thorn;", new Character('\u00FE'));
            mHTMLSpecialCharacters.put("&yuml;", new Character('\u00FF'));
            mHTMLSpecialCharacters.put("&OElig;", new Character('\u0152'));
            mHTMLSpecialCharacters.put("&oelig;", new Character('\u0153'));
            mHTMLSpecialCharacters.put("&Scaron;", new Character('\u0160'));
            mHTMLSpecialCharacters.put("&scaron;", new Character('\u0161'));
            mHTMLSpecialCharacters.put("&Yuml;", new Character('\u0178'));
            mHTMLSpecialCharacters.put("&fnof;", new Character('\u0192'));
            mHTMLSpecialCharacters.put("&circ;", new Character('\u02C6'));
            mHTMLSpecialCharacters.put("&tilde;", new Character('\u02DC'));
            mHTMLSpecialCharacters.put("&Alpha;", new Character('\u0391'));
            mHTMLSpecialCharacters.put("&Beta;", new Character('\u0392'));
            mHTMLSpecialCharacters.put("&Gamma;", new Character('\u0393'));
            mHTMLSpecialCharacters.put("&Delta;", new Character('\u0394'));
            mHTMLSpecialCharacters.put("&Epsilon;", new Character('\u0395'));
            mHTMLSpecialCharacters.put("&Zeta;", new Character('\u0396'));
            mHTMLSpecialCharacters.put("&Eta;", new Character('\u0397'));
            mHTMLSpecialCharacters.put("&Theta;", new Character('\u0398'));
            mHTMLSpecialCharacters.put("&Iota;", new Character('\u0399'));
            mHTMLSpecialCharacters.put("&Kappa;", new Character('\u039A'));
            mHTMLSpecialCharacters.put("&Lambda;", new Character('\u039B'));
            mHTMLSpecialCharacters.put("&Mu;", new Character('\u039C'));
            mHTMLSpecialCharacters.put("&Nu;", new Character('\u039D'));
            mHTMLSpecialCharacters.put("&Xi;", new Character('\u039E'));
            mHTMLSpecialCharacters.put("&Omicron;", new Character('\u039F'));
            mHTMLSpecialCharacters.put("&Pi;", new Character('\u03A0'));
            mHTMLSpecialCharacters.put("&Rho;", new Character('\u03A1'));
            mHTMLSpecialCharacters.put("&Sigma;", new Character('\u03A3'));
            mHTMLSpecialCharacters.put("&Tau;", new Character('\u03A4'));
            mHTMLSpecialCharacters.put("&Upsilon;", new Character('\u03A5'));
            mHTMLSpecialCharacters.put("&Phi;", new Character('\u03A6'));
            mHTMLSpecialCharacters.put("&Chi;", new Character('\u03A7'));
            mHTMLSpecialCharacters.put("&Psi;", new Character('\u03A8'));
            mHTMLSpecialCharacters.put("&Omega;", new Character('\u03A9'));
            mHTMLSpecialCharacters.put("&alpha;", new Character('\u03B1'));
            mHTMLSpecialCharacters.put("&beta;", new Character('\u03B2'));
            mHTMLSpecialCharacters.put("&gamma;", new Character('\u03B3'));
            mHTMLSpecialCharacters.put("&delta;", new Character('\u03B4'));
            mHTMLSpecialCharacters.put("&epsilon;", new Character('\u03B5'));
            mHTMLSpecialCharacters.put("&zeta;", new Character('\u03B6'));
            mHTMLSpecialCharacters.put("&eta;", new Character('\u03B7'));
            mHTMLSpecialCharacters.put("&theta;", new Character('\u03B8'));
            mHTMLSpecialCharacters.put("&iota;", new Character('\u03B9'));
            mHTMLSpecialCharacters.put("&kappa;", new Character('\u03BA'));
            mHTMLSpecialCharacters.put("&lambda;", new Character('\u03BB'));
            mHTMLSpecialCharacters.put("&mu;", new Character('\u03BC'));
            mHTMLSpecialCharacters.put("&nu;", new Character('\u03BD'));
            mHTMLSpecialCharacters.put("&xi;", new Character('\u03BE'));
            mHTMLSpecialCharacters.put("&omicron;", new Character('\u03BF'));
            mHTMLSpecialCharacters.put("&pi;", new Character('\u03C0'));
            mHTMLSpecialCharacters.put("&rho;", new Character('\u03C1'));
            mHTMLSpecialCharacters.put("&sigmaf;", new Character('\u03C2'));
            mHTMLSpecialCharacters.put("&sigma;", new Character('\u03C3'));
            mHTMLSpecialCharacters.put("&tau;", new Character('\u03C4'));
            mHTMLSpecialCharacters.put("&upsilon;", new Character('\u03C5'));
            mHTMLSpecialCharacters.put("&phi;", new Character('\u03C6'));
            mHTMLSpecialCharacters.put("&chi;", new Character('\u03C7'));
            mHTMLSpecialCharacters.put("&psi;", new Character('\u03C8'));
            mHTMLSpecialCharacters.put("&omega;", new Character('\u03C9'));
            mHTMLSpecialCharacters.put("&thetasym;", new Character('\u03D1'));
            mHTMLSpecialCharacters.put("&upsih;", new Character('\u03D2'));
            mHTMLSpecialCharacters.put("&piv;", new Character('\u03D6'));
            mHTMLSpecialCharacters.put("&ensp;", new Character('\u2002'));
            mHTMLSpecialCharacters.put("&emsp;", new Character('\u2003'));
            mHTMLSpecialCharacters.put("&thinsp;", new Character('\u2009'));
            mHTMLSpecialCharacters.put("&zwnj;", new Character('\u200C'));
            mHTMLSpecialCharacters.put("&zwj;", new Character('\u200D'));
            mHTMLSpecialCharacters.put("&lrm;", new Character('\u200E'));
            mHTMLSpecialCharacters.put("&rlm;", new Character('\u200F'));
            mHTMLSpecialCharacters.put("&lsquo;", new Character('\u2018'));
            mHTMLSpecialCharacters.put("&rsquo;", new Character('\u2019'));
            mHTMLSpecialCharacters.put("&sbquo;", new Character('\u201A'));
            mHTMLSpecialCharacters.put("&ldquo;", new Character('\u201C'));
            mHTMLSpecialCharacters.put("&rdquo;", new Character('\u201D'));
            mHTMLSpecialCharacters.put("&bdquo;", new Character('\u201E'));
            mHTMLSpecialCharacters.put("&dagger;", new Character('\u2020'));
            mHTMLSpecialCharacters.put("&Dagger;", new Character('\u2021'));
            mHTMLSpecialCharacters.put("&bull;", new Character('\u2022'));
            mHTMLSpecialCharacters.put("&hellip;", new Character('\u2026'));
            mHTMLSpecialCharacters.put("&permil;", new Character('\u2030'));
            mHTMLSpecialCharacters.put("&prime;", new Character('\u2032'));
            mHTMLSpecialCharacters.put("&Prime;", new Character('\u2033'));
            mHTMLSpecialCharacters.put("&lsaquo;", new Character('\u2039'));
            mHTMLSpecialCharacters.put("&rsaquo;", new Character('\u203A'));
            mHTMLSpecialCharacters.put("&oline;", new Character('\u203E'));
            mHTMLSpecialCharacters.put("&euro;", new Character('\u20AC'));
            mHTMLSpecialCharacters.put("&image;", new Character('\u2111'));
            mHTMLSpecialCharacters.put("&weierp;", new Character('\u2118'));
            mHTMLSpecialCharacters.put("&real;", new Character('\u211C'));
            mHTMLSpecialCharacters.put("&trade;", new Character('\u2122'));
            mHTMLSpecialCharacters.put("&alefsym;", new Character('\u2135'));
            mHTMLSpecialCharacters.put("&larr;", new Character('\u2190'));
            mHTMLSpecialCharacters.put("&uarr;", new Character('\u2191'));
            mHTMLSpecialCharacters.put("&rarr;", new Character('\u2192'));
            mHTMLSpecialCharacters.put("&darr;", new Character('\u2193'));
            mHTMLSpecialCharacters.put("&harr;", new Character('\u2194'));
            mHTMLSpecialCharacters.put("&crarr;", new Character('\u21B5'));
            mHTMLSpecialCharacters.put("&lArr;", new Character('\u21D0'));
            mHTMLSpecialCharacters.put("&uArr;", new Character('\u21D1'));
            mHTMLSpecialCharacters.put("&rArr;", new Character('\u21D2'));
            mHTMLSpecialCharacters.put("&dArr;", new Character('\u21D3'));
            mHTMLSpecialCharacters.put("&hArr;", new Character('\u21D4'));
            mHTMLSpecialCharacters.put("&forall;", new Character('\u2200'));
            mHTMLSpecialCharacters.put("&part;", new Character('\u2202'));
            mHTMLSpecialCharacters.put("&exist;", new Character('\u2203'));
            mHTMLSpecialCharacters.put("&empty;", new Character('\u2205'));
            mHTMLSpecialCharacters.put("&nabla;", new Character('\u2207'));
            mHTMLSpecialCharacters.put("&isin;", new Character('\u2208'));
            mHTMLSpecialCharacters.put("&notin;", new Character('\u2209'));
            mHTMLSpecialCharacters.put("&ni;", new Character('\u220B'));
            mHTMLSpecialCharacters.put("&prod;", new Character('\u220F'));
            mHTMLSpecialCharacters.put("&sum;", new Character('\u2211'));
            mHTMLSpecialCharacters.put("&minus;", new Character('\u2212'));
            mHTMLSpecialCharacters.put("&lowast;", new Character('\u2217'));
            mHTMLSpecialCharacters.put("&radic;", new Character('\u221A'));
            mHTMLSpecialCharacters.put("&prop;", new Character('\u221D'));
            mHTMLSpecialCharacters.put("&infin;", new Character('\u221E'));
            mHTMLSpecialCharacters.put("&ang;", new Character('\u2220'));
            mHTMLSpecialCharacters.put("&and;", new Character('\u2227'));
            mHTMLSpecialCharacters.put("&or;", new Character('\u2228'));
            mHTMLSpecialCharacters.put("&cap;", new Character('\u2229'));
            mHTMLSpecialCharacters.put("&cup;", new Character('\u222A'));
            mHTMLSpecialCharacters.put("&int;", new Character('\u222B'));
            mHTMLSpecialCharacters.put("&there4;", new Character('\u2234'));
            mHTMLSpecialCharacters.put("&sim;", new Character('\u223C'));
            mHTMLSpecialCharacters.put("&cong;", new Character('\u2245'));
            mHTMLSpecialCharacters.put("&asymp;", new Character('\u2248'));
            mHTMLSpecialCharacters.put("&ne;", new Character('\u2260'));
            mHTMLSpecialCharacters.put("&equiv;", new Character('\u2261'));
            mHTMLSpecialCharacters.put("&le;", new Character('\u2264'));
            mHTMLSpecialCharacters.put("&ge;", new Character('\u2265'));
            mHTMLSpecialCharacters.put("&sub;", new Character('\u2282'));
            mHTMLSpecialCharacters.put("&sup;", new Character('\u2283'));
            mHTMLSpecialCharacters.put("&nsub;", new Character('\u2284'));
            mHTMLSpecialCharacters.put("&sube;", new Character('\u2286'));
            mHTMLSpecialCharacters.put("&supe;", new Character('\u2287'));
            mHTMLSpecialCharacters.put("&oplus;", new Character('\u2295'));
            mHTMLSpecialCharacters.put("&otimes;", new Character('\u2297'));
            mHTMLSpecialCharacters.put("&perp;", new Character('\u22A5'));
            mHTMLSpecialCharacters.put("&sdot;", new Character('\u22C5'));
            mHTMLSpecialCharacters.put("&lceil;", new Character('\u2308'));
            mHTMLSpecialCharacters.put("&rceil;", new Character('\u2309'));
            mHTMLSpecialCharacters.put("&lfloor;", new Character('\u230A'));
            mHTMLSpecialCharacters.put("&rfloor;", new Character('\u230B'));
            mHTMLSpecialCharacters.put("&lang;", new Character('\u2329'));
            mHTMLSpecialCharacters.put("&rang;", new Character('\u232A'));
            mHTMLSpecialCharacters.put("&loz;", new Character('\u25CA'));
            mHTMLSpecialCharacters.put("&spades;", new Character('\u2660'));
            mHTMLSpecialCharacters.put("&clubs;", new Character('\u2663'));
            mHTMLSpecialCharacters.put("&hearts;", new Character('\u2665'));
            mHTMLSpecialCharacters.put("&diams;", new Character('\u2666'));
        }
        return mHTMLSpecialCharacters;
    }

    /**
     * Returns false at the first char above 127, so true means the whole string is ASCII. An empty
     * string gives true, and null throws NullPointerException.
     */
    public boolean ContainsASCIICharacters(String aUrl)
    {
        for(int i=0; i<aUrl.length(); i++)
        {
            if (aUrl.charAt(i) > 127)
                return false;
        }
        return true;
    }

    protected void AddDomainToURL(ArrayList aUrls, String aDomainName)
    {
        if (!aDomainName.endsWith("/"))
        {
            aDomainName += "/";
        }
        ArrayList aModifiedUrl = new ArrayList();
        String aUrl = null;
        String aModficiedUrl1 = null;

        for (Iterator aUrlIterator = aUrls.iterator();aUrlIterator.hasNext();)
        {
            aUrl = (String)aUrlIterator.next();
            aModficiedUrl1 = aUrl.replaceFirst("http\\:///", aDomainName);
            aModifiedUrl.add(aModficiedUrl1);
        }

        while(aUrls.size() > 0)
        {
            aUrls.remove(0);
        }

        aUrls.addAll(aModifiedUrl);
    }

    /**
     * A base engine name paired with the option GetSearchEngineNameAndSearchOption parsed from its
     * suffix: 1 for ".lang", 2 for ".cntr", 3 for ".lang.cntr".
     */
    public static class SENameOption
    {
        public String mSEName;
        public int mOption;

        /**
         * Takes the option first and the name second.
         */
        public SENameOption(int aSEOption, String aName)
        {
            mSEName = aName;
            mOption = aSEOption;
        }
    }

}
