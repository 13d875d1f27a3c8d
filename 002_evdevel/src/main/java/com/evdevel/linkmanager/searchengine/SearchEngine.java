package com.evdevel.linkmanager.searchengine;

import com.evdevel.AbstractApplication;
import com.evdevel.util.Message;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * Every field is static, so the icon cache, string bundle, entity table and display-name maps are
 * shared by all instances and by static callers alike. None of the lazily built caches is rebuilt
 * once it has been set.
 */
public class SearchEngine
{
    //--------------------------------------------------------------------------
    public static final String kLink = "link:";
    public static final String kLinkDomain = "linkdomain:";

    //--------------------------------------------------------------------------
    private static final HashMap mIconsCache = new HashMap();

    //--------------------------------------------------------------------------
    private static ResourceBundle mStrBundle;

    //--------------------------------------------------------------------------
    static final Integer ZERO = new Integer(0);
    static final Integer ONE = new Integer(1);
    static final Integer TWO = new Integer(2);
    static final Integer THREE = new Integer(3);
    static final Integer FOUR = new Integer(4);
    static final Integer LANG_SEARCH = new Integer(-1);

    //-------------------------------------------------------------------------
    protected static final String kEncodingUTF8 = "UTF-8";

    /**
     * Matches from an '&' up to the nearest following ';' with no other '&' in between, and group
     * 1 is the text in between. In "a & b &lt;" the stray '&' reaches the next '&' before any ';',
     * so it fails there, and the match is "&lt;" with group "lt". DOTALL lets a match cross line
     * breaks.
     */
    private static final Pattern kSpecialHtmlCharPattern = Pattern.compile("&([^&]*?);", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Fallback for numeric references such as "&#233;". Only decimal digits are captured, so the
     * hex form "&#xE9;" is not matched here.
     */
    private static final Pattern kSpecialHtmlCharPattern1 = Pattern.compile("#(\\d+)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Entity-to-character table. It stays null until GetHTMLSpecialCharacters first builds it, and
     * is then reused by every ReplaceHTMLSpecialEntities call.
     */
    private static HashMap mHTMLSpecialCharacters = null;

    //--------------------------------------------------------------------------
    private static HashMap mLanguages = null;
    /**
     * Both display-name maps (this one and mLanguages) stay null until the first lookup builds
     * them from the resource bundle. A code that is not in the build lists has no entry, so a
     * lookup for it returns null.
     */
    private static HashMap mCountries = null;

    //--------------------------------------------------------------------------
    public String LastPage(String anRez, Pattern aUrl) throws Exception
    {
    	// Returns group 1 of the first match of aUrl, so aUrl must define capture group 1. "&amp;"
    	// is undone before "&#38;", so "&amp;#38;" becomes "&#38;" and then '&'. With no match the
    	// result is the empty string, which GetNextWithPrefix turns into an empty result instead
    	// of a bare prefix.
    	String nextUrl = new String();
        Matcher m = aUrl.matcher(anRez);
        if (m.find())
            nextUrl = m.group(1).replaceAll("&amp;", "&").replaceAll("&#38;", "&");
        return nextUrl;
    }

    //--------------------------------------------------------------------------
    public ArrayList GetURLs(ArrayList aMU, HashSet aHS, String anX, Pattern aUrl, String anEnc2) throws Exception
    {
        try
        {
            // Each match's group 1 is one raw address. Results accumulate in the caller's aMU, and
            // aHS records the addresses already seen. Any failure inside, including a pattern
            // without group 1, is rethrown as "Error parsing page." with the cause kept.
            Matcher aCautat = aUrl.matcher(anX);
            while (aCautat.find())
            {
                String lsDeUrl = aCautat.group(1);

                // A group that took no part in the match comes back null. This aborts the whole
                // page rather than skipping the one hit.
                if (lsDeUrl == null)
                    throw new Exception("Null pattern returned!");

                try
                {
                    // Decodes repeatedly so that doubly encoded text unwinds: "a%2520b" becomes
                    // "a%20b", then "a b". The loop stops once no '%' is left. If a pass throws (a
                    // lone trailing '%', a bad escape or an unknown anEnc2), the empty catch keeps
                    // the last value that decoded cleanly. URLDecoder also turns '+' into a space.
                    while (lsDeUrl.indexOf("%") != -1)
                    {
                        lsDeUrl = URLDecoder.decode(lsDeUrl, anEnc2);
                    }
                }
                catch (Exception e)
                {

                }
                // The order of the cleanup matters. Trimming, dropping spaces beside '/' and
                // removing newlines all happen before whitespace runs collapse to '+'. So "x.com /
                // a b" becomes "x.com/a+b" rather than keeping a '+' beside the slash.
                String lsDeAdd = lsDeUrl.trim().replaceAll("&amp;", "&").replaceAll(" /", "/").replaceAll("/ ", "/").replaceAll("\n", "").replaceAll("\\s+", "+");
                if (!lsDeAdd.toLowerCase().matches("\\w+://.*"))
                    lsDeAdd = "http://" + lsDeAdd;
                // HashSet.add returns false for an address already present, so only its first
                // occurrence reaches aMU. The comparison uses the cleaned text, so raw variants
                // that clean to the same string count as one.
                if (aHS.add(lsDeAdd))
                {
                    aMU.add(lsDeAdd);
                }
            }
            return aMU;
        }
        catch (Throwable t)
        {
            throw new Exception("Error parsing page.", t);
        }
    }

    //--------------------------------------------------------------------------
    /**
     * Parses the results of a Yahoo-like result page: each match of aGroup is one result block;
     * the address is taken from its ourl attribute (aWithOurl) or, without one, from its link
     * (aWithoutOurl). New addresses go into aMU, aHS keeps them unique.
     */
    public ArrayList GetURLsYahoo(ArrayList aMU, HashSet aHS, String anX, Pattern aGroup,
            Pattern aWithOurl, Pattern aWithoutOurl, String anEnc2) throws Exception
    {
        try
        {
            // aGroup's group 1 is one result block. aWithOurl is tried first, and aWithoutOurl
            // only when that yields nothing. A block where neither yields group 1 is skipped
            // silently, unlike GetURLs, which throws on a null group.
            Matcher group = aGroup.matcher(anX);
            while (group.find())
            {
                String block = group.group(1);
                String url = null;
                Matcher m = aWithOurl.matcher(block);
                if (m.find())
                    url = m.group(1);
                if (url == null)
                {
                    m = aWithoutOurl.matcher(block);
                    if (m.find())
                        url = m.group(1);
                }
                if (url == null)
                    continue;
                url = ReplaceHTMLSpecialEntities(url.replaceAll("<[^>]*?>", "").replaceAll("%3A", "\\:").replaceAll("%3F", "\\?"));
                try
                {
                    // Same repeated decode as in GetURLs: it stops when no '%' remains or at the
                    // first pass that throws, keeping the last good value.
                    while (url.indexOf("%") != -1)
                        url = URLDecoder.decode(url, anEnc2);
                }
                catch (Exception e)
                {
                }
                // Same whitespace cleanup and scheme default as in GetURLs, applied after entity
                // decoding. An "&nbsp;" that decoded to a space therefore also ends up as '+'.
                url = url.trim().replaceAll("&amp;", "&").replaceAll(" /", "/").replaceAll("/ ", "/").replaceAll("\n", "").replaceAll("\\s+", "+");
                if (!url.toLowerCase().matches("\\w+://.*"))
                    url = "http://" + url;
                if (aHS.add(url))
                    aMU.add(url);
            }
            return aMU;
        }
        catch (Throwable t)
        {
            throw new Exception("Error parsing page.", t);
        }
    }

    //--------------------------------------------------------------------------
    /**
     * Parses an exported result list (tab separated lines, a header line first): the first field
     * of a line that is an address is taken. New addresses go into aMU, aHS keeps them unique.
     */
    public ArrayList GetURLsExport(ArrayList aMU, HashSet aHS, String anX, String anEnc2) throws Exception
    {
        String[] lines = anX.split("\r?\n");
        for (int i = 0; i < lines.length; i++)
        {
            String[] fields = lines[i].split("\t");
            for (int j = 0; j < fields.length; j++)
            {
                String url = fields[j].trim();
                if (!url.toLowerCase().matches("\\w+://\\S+"))
                    continue;
                try
                {
                    while (url.indexOf("%") != -1)
                        url = URLDecoder.decode(url, anEnc2);
                }
                catch (Exception e)
                {
                }
                if (aHS.add(url))
                    aMU.add(url);
                // The break ends the field loop after the first address, even when that address
                // was a duplicate. A later field on the same line is never tried.
                break;
            }
        }
        return aMU;
    }

    //--------------------------------------------------------------------------
    // Este pentru a semnala ultima pagina.
    public boolean IsLastPage(int anNrRez, String anRez) throws Exception
    {
        // Returns true when the page text is empty or only whitespace. A page that has text but a
        // result count of zero throws instead of returning false. A page with text and results
        // returns false.
        boolean brez = anRez.trim().length() == 0;
        if ((!brez) && (anNrRez == 0))
        {
            throw new Exception("Empty result array.");
        }
        return brez;
    }

    //--------------------------------------------------------------------------
    protected String GetNextWithPrefix(String aNume, String anURL)
    {
        // Returns "" when the address is null or empty, or when the prefix is null. Otherwise it
        // returns the prefix followed by the address, so prefix "P" and address "abc" give "Pabc".
        if ((anURL == null) || (aNume == null) || (anURL.length() == 0))
            return "";

        return aNume + anURL;
    }


    //--------------------------------------------------------------------------
    public ImageIcon GetImageIcon(String anName)
    {
        // Icons are cached by resource name in the shared static map, so a later call with the
        // same name returns the same ImageIcon object.
        ImageIcon lic = (ImageIcon) mIconsCache.get(anName);
        if (lic != null)
            return lic;

        // The name must resolve through this class's loader, because the URL is used at once
        // without a check.
        URL lurl = getClass().getClassLoader().getResource(anName);
        String lsURL = lurl.toString();

        int ln = lsURL.indexOf("jar:file://");
        if (ln != -1)
        {
            String lsNew = lsURL.substring(ln + 11);
            try
            {
                lurl = new URL("jar:file:/" + lsNew);
            }
            catch (MalformedURLException ex)
            {
            }
        }

        lic = new ImageIcon(lurl);
        mIconsCache.put(anName, lic);
        return lic;
    }

    //--------------------------------------------------------------------------
    protected String GetSearchResults(String anOriginal)
    {
        // Keeps only the ASCII digits, in order, and drops separators and words, so "About
        // 1,234,567 results" gives "1234567". Text with no digits gives "", which ParseResultCount
        // turns into 0.
        StringBuffer sb = new StringBuffer(anOriginal.length());
        for (int i = 0; i < anOriginal.length(); i++)
        {
            if (anOriginal.charAt(i) >= '0' && anOriginal.charAt(i) <= '9')
                sb.append(anOriginal.charAt(i));
        }

        return sb.toString();
    }

    //--------------------------------------------------------------------------
    // A result count in plain digits: a count above int range is capped at
    // Integer.MAX_VALUE, and text that is not a plain number gives 0.
    protected static int ParseResultCount(String aDigits)
    {
        try
        {
            // Parsing as long first lets large counts be capped instead of rejected: "3000000000"
            // gives 2147483647. The empty string and values beyond long range, such as 20-digit
            // strings, throw and give 0. A leading '-' parses, and Math.min keeps the negative
            // value.
            return (int) Math.min(Long.parseLong(aDigits, 10), Integer.MAX_VALUE);
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    //--------------------------------------------------------------------------
    protected void ReplaceBInUrls(ArrayList anList)
    {
        // Removes every exact lowercase "<b>", "</b>" and "<wbr>" from each entry; uppercase forms
        // or tags with attributes stay. The entries must be Strings, because of the cast.
        String ls;
        ArrayList lar = new ArrayList();

        for (Iterator it = anList.iterator(); it.hasNext();)
        {
            ls = (String) it.next();

            ls = ls.replaceAll("<b>", "");
            ls = ls.replaceAll("</b>", "");
            ls = ls.replaceAll("<wbr>", "");

            lar.add(ls);
        }

        // The caller's list object is emptied and refilled rather than replaced, so anyone holding
        // the reference sees the cleaned entries in their original order.
        while (anList.size() > 0)
            anList.remove(0);

        anList.addAll(lar);
    }

    //--------------------------------------------------------------------------
    public static Locale GetLocale()
    {
        return AbstractApplication.GetLocale();
    }

    //--------------------------------------------------------------------------
    public static ResourceBundle GetResourceBundle()
    {
        // The bundle is loaded once, with the locale current at the first call, and then kept. A
        // later locale change is not picked up, and the language and country maps built from it
        // keep the first locale's texts. The base name is this class's fully qualified name, so
        // the properties files belong to this package.
        if (mStrBundle == null)
        {
            mStrBundle = ResourceBundle.getBundle(SearchEngine.class.getName() + "",
                    GetLocale());
        }
        return mStrBundle;
    }

    //--------------------------------------------------------------------------
    public static String GetDisplayLanguageStringSE(String anLang)
    {
        // The map is built on first use. The argument is looked up exactly as given, so case
        // matters: "zh-CN" is found, while "zh-cn" gives null.
        if (mLanguages == null)
            BuildLanguages();

        return (String) mLanguages.get(anLang);
    }

    //--------------------------------------------------------------------------
    public static String GetDisplayCountryStringSE(String anLang)
    {
        // Same lazy build as for languages. The key is a country code as listed in BuildCountries,
        // so "uk" gives the bundle text for "country.uk".
        if (mCountries == null)
            BuildCountries();

        return (String) mCountries.get(anLang);
    }

    //--------------------------------------------------------------------------
    private static void BuildLanguages()
    {
        // Each code maps to the bundle text for "language." plus the code, so "zh-TW" maps to the
        // text for "language.zh-TW". The map is assigned before it is filled. If building throws
        // partway, the partly filled map stays in place and is not rebuilt, because only null
        // triggers a build.
        mLanguages = new HashMap();
        ArrayList lar = new ArrayList();

        lar.add("sl");
        lar.add("zh-CN");
        lar.add("fr");
        lar.add("nl");
        lar.add("es");
        lar.add("en");
        lar.add("de");
        lar.add("hu");
        lar.add("iw");
        lar.add("pt");
        lar.add("el");
        lar.add("ja");
        lar.add("ko");
        lar.add("sv");
        lar.add("it");
        lar.add("ru");
        lar.add("pl");
        lar.add("lv");
        lar.add("lt");
        lar.add("da");
        lar.add("zh-TW");
        lar.add("zh");
        lar.add("tr");
        lar.add("fi");
        lar.add("no");
        lar.add("vn");
        lar.add("ro");

        for (int i = 0; i < lar.size(); i++)
        {
            mLanguages.put((String) lar.get(i),
                    Message.Arg(GetResourceBundle(),
                    "language." + (String) lar.get(i)));
        }
    }

    //--------------------------------------------------------------------------
    private static void BuildCountries()
    {
        // Same scheme as BuildLanguages, with keys "country." plus the code exactly as listed, so
        // "latam" looks up "country.latam". A code listed twice would simply overwrite its own
        // entry.
        mCountries = new HashMap();
        ArrayList lar = new ArrayList();


        lar.add("ph");
        lar.add("ar");
        lar.add("au");
        lar.add("be");
        lar.add("br");
        lar.add("ca");
        lar.add("cl");
        lar.add("co");
        lar.add("cr");
        lar.add("dk");
        lar.add("de");
        lar.add("hu");
        lar.add("ie");
        lar.add("il");
        lar.add("in");
        lar.add("gr");
        lar.add("hk");
        lar.add("kz");
        lar.add("lu");
        lar.add("lt");
        lar.add("lv");
        lar.add("mx");
        lar.add("mt");
        lar.add("nl");
        lar.add("nz");
        lar.add("at");
        lar.add("pa");
        lar.add("pe");
        lar.add("pk");
        lar.add("pt");
        lar.add("fr");
        lar.add("vn");
        lar.add("sg");
        lar.add("es");
        lar.add("se");
        lar.add("ch");
        lar.add("th");
        lar.add("tr");
        lar.add("ua");
        lar.add("uy");
        lar.add("uk");
        lar.add("us");
        lar.add("za");
        lar.add("ae");
        lar.add("jp");
        lar.add("kr");
        lar.add("ls");
        lar.add("nf");
        lar.add("pr");
        lar.add("np");
        lar.add("fj");
        lar.add("ni");
        lar.add("je");
        lar.add("py");
        lar.add("ru");
        lar.add("tw");
        lar.add("ve");
        lar.add("do");
        lar.add("as");
        lar.add("bi");
        lar.add("cd");
        lar.add("dj");
        lar.add("fi");
        lar.add("fm");
        lar.add("gg");
        lar.add("gl");
        lar.add("gm");
        lar.add("hn");
        lar.add("li");
        lar.add("ms");
        lar.add("mu");
        lar.add("mw");
        lar.add("pl");
        lar.add("pn");
        lar.add("rw");
        lar.add("sh");
        lar.add("sm");
        lar.add("uz");
        lar.add("td");
        lar.add("vg");
        lar.add("ct");
        lar.add("it");
        lar.add("no");
        lar.add("latam");
        lar.add("my");
        lar.add("ro");
        lar.add("si");
        lar.add("bo");
        lar.add("ec");
        lar.add("cn");

        for (int i = 0; i < lar.size(); i++)
        {
            mCountries.put((String) lar.get(i),
                    Message.Arg(GetResourceBundle(),
                    "country." + (String) lar.get(i)));
        }
    }

    //--------------------------------------------------------------------------
    public boolean ContainsASCIICharacters(String anS)
    {
        // Returns true only if every char is at most 127, that is, the text is entirely ASCII. The
        // first higher char returns false at once, and an empty string returns true.
        for (int i = 0; i < anS.length(); i++)
        {
            if (anS.charAt(i) > 127)
            {
                return false;
            }
        }
        return true;
    }

    //--------------------------------------------------------------------------
    public static String ReplaceHTMLSpecialEntities(String aInput)
    {
        // A first pass collects each distinct entity found, together with its character, into
        // lcharSpChars. A second pass replaces every occurrence of each collected entity with
        // replaceAll. Named entities come from the table, and others fall back to a decimal number
        // after '#'. Unknown entities stay as written, and input with none returns the same String
        // object.
        if (aInput == null)
            return null;

        //stringul pentru care am facut ReplaceAll
        String lsReplacedTitle = null;
        //un hashmap cu <stringul care se regaseste in text, asa cum apare>,<char-ul cu care se va face inlocuirea>
        //se poate chema Matcher-ul de mai multe ori => putem avea <&shy,char1>,<&cent,char2>....astfel incat
        //sa avem merge-ul in titlu
        HashMap lcharSpChars = null;
        //chemam pattern-ul si matcher-ul
        Matcher lstrPattern = kSpecialHtmlCharPattern.matcher(aInput);
        String lsTemp;
        Character lcRet;
        StringBuffer lsAux;
        while (lstrPattern.find())
        {
            //nota !
            //grupul 1 este numele entitatii, fara '&' si ';'
            lsTemp = lstrPattern.group(1);
            // The entity text is rebuilt with '&' and ';' so that it matches the table keys and
            // can later serve as the search text.
            lsAux = new StringBuffer();
            lsAux.append("&");
            lsAux.append(lsTemp);
            lsAux.append(";");

            //vedem daca avem vreo valoare de inlocuit pt acest titlu...
            lcRet = (Character) GetHTMLSpecialCharacters().get(lsAux.toString());
            if (lcRet == null)
            {
                //ok, nu l-am gasit netratat = un nou pattern pt tratarea acestui gen de simbol cu # ...
                Matcher lTemp = kSpecialHtmlCharPattern1.matcher(lsAux.toString());
                if (lTemp.find())
                {
                    String lsDecimalExpression = lTemp.group(1);
                    try
                    {
                        // Integer.valueOf throws on digit strings beyond int range, such as eleven
                        // nines, and that entity is then left as written. The cast to char keeps
                        // only the low 16 bits of larger int values.
                        int ln = Integer.valueOf(lsDecimalExpression).intValue();
                        lcRet = new Character((char) ln);
                    }
                    catch (Exception e)
                    {
                        lcRet = null;
                    }
                }
            }

            //daca l-am gasit, il punem in hash-map
            if (lcRet != null)
            {
                if (lcharSpChars == null)
                    lcharSpChars = new HashMap();

                // A repeated occurrence of the same entity just overwrites the same key. One
                // replaceAll per key in the second pass covers all of its occurrences.
                lcharSpChars.put(lsAux.toString(), lcRet);
            }


        }
        //avem in hashmap stringuri pentru care este de facut replaceAll in input
        //si charuri cu care se va face inlocuirea in replaceAll
        if (lcharSpChars == null || lcharSpChars.size() == 0)
        {
            return aInput;
        }

        // HashMap order is not fixed. Because "&amp;" yields '&', text such as "&amp;lt;" may end
        // as "&lt;" or as "<" depending on which entry is processed first.
        lsReplacedTitle = aInput;
        for (Iterator it = lcharSpChars.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry leMap = (Map.Entry) it.next();
            String lsSearchedString = (String) leMap.getKey();

            Character lcPassedChar = (Character) leMap.getValue();
            //va trebui sa tratam caracterele ucite '$' and '\' daca se pune de exemplu &dollar in titlu
            String lsPassedString = null;
            // A decoded newline or carriage return is replaced by nothing, so "&#10;" is deleted
            // rather than breaking the text onto a new line.
            switch (lcPassedChar.charValue())
            {
                case '\n':
                    lsPassedString = "";
                    break;
                case '\r':
                    lsPassedString = "";
                    break;
                case '\\':
                    lsPassedString = "\\\\";
                    break;
                case '$':
                    lsPassedString = "\\$";
                    break;
                default:
                    lsPassedString = lcPassedChar.toString();
                    break;
            }
            try
            {
                // The entity text itself is used as a regular expression. Table names and "&#233;"
                // contain no special characters, but collected text such as "&(#65;" is an invalid
                // pattern. The exception is caught, so that entity stays unchanged while the
                // others are still replaced.
                lsReplacedTitle = lsReplacedTitle.replaceAll(lsSearchedString, lsPassedString);
            }
            catch (Exception e)
            {
                //eroare la merge...ignoram
            }
        }
        //ok, conversiunea s-a efectuat.
        return lsReplacedTitle;
    }

    //--------------------------------------------------------------------------
    private static HashMap GetHTMLSpecialCharacters()
    {
        // Built once and shared. Keys include the leading '&' and the trailing ';', matching the
        // text that ReplaceHTMLSpecialEntities looks up. Lookup is case sensitive, so "&Agrave;"
        // and "&agrave;" are separate entries.
        if (mHTMLSpecialCharacters == null)
        {
            mHTMLSpecialCharacters = new HashMap();
            mHTMLSpecialCharacters.put("&apos;", new Character('\''));
            mHTMLSpecialCharacters.put("&quot;", new Character('"'));
            mHTMLSpecialCharacters.put("&amp;", new Character('&'));
            mHTMLSpecialCharacters.put("&frasl;", new Character('/'));
            mHTMLSpecialCharacters.put("&lt;", new Character('<'));
            mHTMLSpecialCharacters.put("&gt;", new Character('>'));
            mHTMLSpecialCharacters.put("&ndash;", new Character((char) 150));
            mHTMLSpecialCharacters.put("&mdash;", new Character((char) 151));
            // "&nbsp;" maps to an ordinary space. After decoding, it is handled like any other
            // whitespace by the address cleanup, and in GetURLsYahoo it becomes '+'.
            mHTMLSpecialCharacters.put("&nbsp;", new Character((char) 32));
            mHTMLSpecialCharacters.put("&iexcl;", new Character((char) 161));
            mHTMLSpecialCharacters.put("&cent;", new Character((char) 162));
            mHTMLSpecialCharacters.put("&pound;", new Character((char) 163));
            mHTMLSpecialCharacters.put("&curren;", new Character((char) 164));
            mHTMLSpecialCharacters.put("&yen;", new Character((char) 165));
            mHTMLSpecialCharacters.put("&brvbar;", new Character((char) 166));
            // Alias names map to the same character as their counterparts: "&brkbar;" and
            // "&brvbar;", "&die;" and "&uml;", "&hibar;" and "&macr;".
            mHTMLSpecialCharacters.put("&brkbar;", new Character((char) 166));
            mHTMLSpecialCharacters.put("&sect;", new Character((char) 167));
            mHTMLSpecialCharacters.put("&uml;", new Character((char) 168));
            mHTMLSpecialCharacters.put("&die;", new Character((char) 168));
            mHTMLSpecialCharacters.put("&copy;", new Character((char) 169));
            mHTMLSpecialCharacters.put("&ordf;", new Character((char) 170));
            mHTMLSpecialCharacters.put("&laquo;", new Character((char) 171));
            mHTMLSpecialCharacters.put("&not;", new Character((char) 172));
            mHTMLSpecialCharacters.put("&shy;", new Character((char) 173));
            mHTMLSpecialCharacters.put("&reg;", new Character((char) 174));
            mHTMLSpecialCharacters.put("&macr;", new Character((char) 175));
            mHTMLSpecialCharacters.put("&hibar;", new Character((char) 175));
            mHTMLSpecialCharacters.put("&deg;", new Character((char) 176));
            mHTMLSpecialCharacters.put("&plusmn;", new Character((char) 177));
            mHTMLSpecialCharacters.put("&sup2;", new Character((char) 178));
            mHTMLSpecialCharacters.put("&sup3;", new Character((char) 179));
            mHTMLSpecialCharacters.put("&acute;", new Character((char) 180));
            mHTMLSpecialCharacters.put("&micro;", new Character((char) 181));
            mHTMLSpecialCharacters.put("&para;", new Character((char) 182));
            mHTMLSpecialCharacters.put("&middot;", new Character((char) 183));
            mHTMLSpecialCharacters.put("&cedil;", new Character((char) 184));
            mHTMLSpecialCharacters.put("&sup1;", new Character((char) 185));
            mHTMLSpecialCharacters.put("&ordm;", new Character((char) 186));
            mHTMLSpecialCharacters.put("&raquo;", new Character((char) 187));
            mHTMLSpecialCharacters.put("&frac14;", new Character((char) 188));
            mHTMLSpecialCharacters.put("&frac12;", new Character((char) 189));
            mHTMLSpecialCharacters.put("&frac34;", new Character((char) 190));
            mHTMLSpecialCharacters.put("&iquest;", new Character((char) 191));
            mHTMLSpecialCharacters.put("&Agrave;", new Character((char) 192));
            mHTMLSpecialCharacters.put("&Aacute;", new Character((char) 193));
            mHTMLSpecialCharacters.put("&Acirc;", new Character((char) 194));
            mHTMLSpecialCharacters.put("&Atilde;", new Character((char) 195));
            mHTMLSpecialCharacters.put("&Auml;", new Character((char) 196));
            mHTMLSpecialCharacters.put("&Aring;", new Character((char) 197));
            mHTMLSpecialCharacters.put("&AElig;", new Character((char) 198));
            mHTMLSpecialCharacters.put("&Ccedil;", new Character((char) 199));
            mHTMLSpecialCharacters.put("&Egrave;", new Character((char) 200));
            mHTMLSpecialCharacters.put("&Eacute;", new Character((char) 201));
            mHTMLSpecialCharacters.put("&Ecirc;", new Character((char) 202));
            mHTMLSpecialCharacters.put("&Euml;", new Character((char) 203));
            mHTMLSpecialCharacters.put("&Igrave;", new Character((char) 204));
            mHTMLSpecialCharacters.put("&Iacute;", new Character((char) 205));
            mHTMLSpecialCharacters.put("&Icirc;", new Character((char) 206));
            mHTMLSpecialCharacters.put("&Iuml;", new Character((char) 207));
            mHTMLSpecialCharacters.put("&ETH;", new Character((char) 208));
            mHTMLSpecialCharacters.put("&Ntilde;", new Character((char) 209));
            mHTMLSpecialCharacters.put("&Ograve;", new Character((char) 210));
            mHTMLSpecialCharacters.put("&Oacute;", new Character((char) 211));
            mHTMLSpecialCharacters.put("&Ocirc;", new Character((char) 212));
            mHTMLSpecialCharacters.put("&Otilde;", new Character((char) 213));
            mHTMLSpecialCharacters.put("&Ouml;", new Character((char) 214));
            mHTMLSpecialCharacters.put("&times;", new Character((char) 215));
            mHTMLSpecialCharacters.put("&Oslash;", new Character((char) 216));
            mHTMLSpecialCharacters.put("&Ugrave;", new Character((char) 217));
            mHTMLSpecialCharacters.put("&Uacute;", new Character((char) 218));
            mHTMLSpecialCharacters.put("&Ucirc;", new Character((char) 219));
            mHTMLSpecialCharacters.put("&Uuml;", new Character((char) 220));
            mHTMLSpecialCharacters.put("&Yacute;", new Character((char) 221));
            mHTMLSpecialCharacters.put("&THORN;", new Character((char) 222));
            mHTMLSpecialCharacters.put("&szlig;", new Character((char) 223));
            mHTMLSpecialCharacters.put("&agrave;", new Character((char) 224));
            mHTMLSpecialCharacters.put("&aacute;", new Character((char) 225));
            mHTMLSpecialCharacters.put("&acirc;", new Character((char) 226));
            mHTMLSpecialCharacters.put("&atilde;", new Character((char) 227));
            mHTMLSpecialCharacters.put("&auml;", new Character((char) 228));
            mHTMLSpecialCharacters.put("&aring;", new Character((char) 229));
            mHTMLSpecialCharacters.put("&aelig;", new Character((char) 230));
            mHTMLSpecialCharacters.put("&ccedil;", new Character((char) 231));
            mHTMLSpecialCharacters.put("&egrave;", new Character((char) 232));
            mHTMLSpecialCharacters.put("&eacute;", new Character((char) 233));
            mHTMLSpecialCharacters.put("&ecirc;", new Character((char) 234));
            mHTMLSpecialCharacters.put("&euml;", new Character((char) 235));
            mHTMLSpecialCharacters.put("&igrave;", new Character((char) 236));
            mHTMLSpecialCharacters.put("&iacute;", new Character((char) 237));
            mHTMLSpecialCharacters.put("&icirc;", new Character((char) 238));
            mHTMLSpecialCharacters.put("&iuml;", new Character((char) 239));
            mHTMLSpecialCharacters.put("&eth;", new Character((char) 240));
            mHTMLSpecialCharacters.put("&ntilde;", new Character((char) 241));
            mHTMLSpecialCharacters.put("&ograve;", new Character((char) 242));
            mHTMLSpecialCharacters.put("&oacute;", new Character((char) 243));
            mHTMLSpecialCharacters.put("&ocirc;", new Character((char) 244));
            mHTMLSpecialCharacters.put("&otilde;", new Character((char) 245));
            mHTMLSpecialCharacters.put("&ouml;", new Character((char) 246));
            mHTMLSpecialCharacters.put("&divide;", new Character((char) 247));
            mHTMLSpecialCharacters.put("&oslash;", new Character((char) 248));
            mHTMLSpecialCharacters.put("&ugrave;", new Character((char) 249));
            mHTMLSpecialCharacters.put("&uacute;", new Character((char) 250));
            mHTMLSpecialCharacters.put("&ucirc;", new Character((char) 251));
            mHTMLSpecialCharacters.put("&uuml;", new Character((char) 252));
            mHTMLSpecialCharacters.put("&yacute;", new Character((char) 253));
            mHTMLSpecialCharacters.put("&thorn;", new Character((char) 254));
            mHTMLSpecialCharacters.put("&yuml;", new Character((char) 255));
            mHTMLSpecialCharacters.put("&OElig;", new Character((char) 338));
            mHTMLSpecialCharacters.put("&oelig;", new Character((char) 339));
            mHTMLSpecialCharacters.put("&Scaron;", new Character((char) 352));
            mHTMLSpecialCharacters.put("&scaron;", new Character((char) 353));
            mHTMLSpecialCharacters.put("&Yuml;", new Character((char) 376));
            mHTMLSpecialCharacters.put("&fnof;", new Character((char) 402));
            mHTMLSpecialCharacters.put("&circ;", new Character((char) 710));
            mHTMLSpecialCharacters.put("&tilde;", new Character((char) 732));
            mHTMLSpecialCharacters.put("&Alpha;", new Character((char) 913));
            mHTMLSpecialCharacters.put("&Beta;", new Character((char) 914));
            mHTMLSpecialCharacters.put("&Gamma;", new Character((char) 915));
            mHTMLSpecialCharacters.put("&Delta;", new Character((char) 916));
            mHTMLSpecialCharacters.put("&Epsilon;", new Character((char) 917));
            mHTMLSpecialCharacters.put("&Zeta;", new Character((char) 918));
            mHTMLSpecialCharacters.put("&Eta;", new Character((char) 919));
            mHTMLSpecialCharacters.put("&Theta;", new Character((char) 920));
            mHTMLSpecialCharacters.put("&Iota;", new Character((char) 921));
            mHTMLSpecialCharacters.put("&Kappa;", new Character((char) 922));
            mHTMLSpecialCharacters.put("&Lambda;", new Character((char) 923));
            mHTMLSpecialCharacters.put("&Mu;", new Character((char) 924));
            mHTMLSpecialCharacters.put("&Nu;", new Character((char) 925));
            mHTMLSpecialCharacters.put("&Xi;", new Character((char) 926));
            mHTMLSpecialCharacters.put("&Omicron;", new Character((char) 927));
            mHTMLSpecialCharacters.put("&Pi;", new Character((char) 928));
            mHTMLSpecialCharacters.put("&Rho;", new Character((char) 929));
            mHTMLSpecialCharacters.put("&Sigma;", new Character((char) 931));
            mHTMLSpecialCharacters.put("&Tau;", new Character((char) 932));
            mHTMLSpecialCharacters.put("&Upsilon;", new Character((char) 933));
            mHTMLSpecialCharacters.put("&Phi;", new Character((char) 934));
            mHTMLSpecialCharacters.put("&Chi;", new Character((char) 935));
            mHTMLSpecialCharacters.put("&Psi;", new Character((char) 936));
            mHTMLSpecialCharacters.put("&Omega;", new Character((char) 937));
            mHTMLSpecialCharacters.put("&alpha;", new Character((char) 945));
            mHTMLSpecialCharacters.put("&beta;", new Character((char) 946));
            mHTMLSpecialCharacters.put("&gamma;", new Character((char) 947));
            mHTMLSpecialCharacters.put("&delta;", new Character((char) 948));
            mHTMLSpecialCharacters.put("&epsilon;", new Character((char) 949));
            mHTMLSpecialCharacters.put("&zeta;", new Character((char) 950));
            mHTMLSpecialCharacters.put("&eta;", new Character((char) 951));
            mHTMLSpecialCharacters.put("&theta;", new Character((char) 952));
            mHTMLSpecialCharacters.put("&iota;", new Character((char) 953));
            mHTMLSpecialCharacters.put("&kappa;", new Character((char) 954));
            mHTMLSpecialCharacters.put("&lambda;", new Character((char) 955));
            mHTMLSpecialCharacters.put("&mu;", new Character((char) 956));
            mHTMLSpecialCharacters.put("&nu;", new Character((char) 957));
            mHTMLSpecialCharacters.put("&xi;", new Character((char) 958));
            mHTMLSpecialCharacters.put("&omicron;", new Character((char) 959));
            mHTMLSpecialCharacters.put("&pi;", new Character((char) 960));
            mHTMLSpecialCharacters.put("&rho;", new Character((char) 961));
            mHTMLSpecialCharacters.put("&sigmaf;", new Character((char) 962));
            mHTMLSpecialCharacters.put("&sigma;", new Character((char) 963));
            mHTMLSpecialCharacters.put("&tau;", new Character((char) 964));
            mHTMLSpecialCharacters.put("&upsilon;", new Character((char) 965));
            mHTMLSpecialCharacters.put("&phi;", new Character((char) 966));
            mHTMLSpecialCharacters.put("&chi;", new Character((char) 967));
            mHTMLSpecialCharacters.put("&psi;", new Character((char) 968));
            mHTMLSpecialCharacters.put("&omega;", new Character((char) 969));
            mHTMLSpecialCharacters.put("&thetasym;", new Character((char) 977));
            mHTMLSpecialCharacters.put("&upsih;", new Character((char) 978));
            mHTMLSpecialCharacters.put("&piv;", new Character((char) 982));
            mHTMLSpecialCharacters.put("&ensp;", new Character((char) 8194));
            mHTMLSpecialCharacters.put("&emsp;", new Character((char) 8195));
            mHTMLSpecialCharacters.put("&thinsp;", new Character((char) 8201));
            mHTMLSpecialCharacters.put("&zwnj;", new Character((char) 8204));
            mHTMLSpecialCharacters.put("&zwj;", new Character((char) 8205));
            mHTMLSpecialCharacters.put("&lrm;", new Character((char) 8206));
            mHTMLSpecialCharacters.put("&rlm;", new Character((char) 8207));
            mHTMLSpecialCharacters.put("&lsquo;", new Character((char) 8216));
            mHTMLSpecialCharacters.put("&rsquo;", new Character((char) 8217));
            mHTMLSpecialCharacters.put("&sbquo;", new Character((char) 8218));
            mHTMLSpecialCharacters.put("&ldquo;", new Character((char) 8220));
            mHTMLSpecialCharacters.put("&rdquo;", new Character((char) 8221));
            mHTMLSpecialCharacters.put("&bdquo;", new Character((char) 8222));
            mHTMLSpecialCharacters.put("&dagger;", new Character((char) 8224));
            mHTMLSpecialCharacters.put("&Dagger;", new Character((char) 8225));
            mHTMLSpecialCharacters.put("&bull;", new Character((char) 8226));
            mHTMLSpecialCharacters.put("&hellip;", new Character((char) 8230));
            mHTMLSpecialCharacters.put("&permil;", new Character((char) 8240));
            mHTMLSpecialCharacters.put("&prime;", new Character((char) 8242));
            mHTMLSpecialCharacters.put("&Prime;", new Character((char) 8243));
            mHTMLSpecialCharacters.put("&lsaquo;", new Character((char) 8249));
            mHTMLSpecialCharacters.put("&rsaquo;", new Character((char) 8250));
            mHTMLSpecialCharacters.put("&oline;", new Character((char) 8254));
            mHTMLSpecialCharacters.put("&euro;", new Character((char) 8364));
            mHTMLSpecialCharacters.put("&image;", new Character((char) 8465));
            mHTMLSpecialCharacters.put("&weierp;", new Character((char) 8472));
            mHTMLSpecialCharacters.put("&real;", new Character((char) 8476));
            mHTMLSpecialCharacters.put("&trade;", new Character((char) 8482));
            mHTMLSpecialCharacters.put("&alefsym;", new Character((char) 8501));
            mHTMLSpecialCharacters.put("&larr;", new Character((char) 8592));
            mHTMLSpecialCharacters.put("&uarr;", new Character((char) 8593));
            mHTMLSpecialCharacters.put("&rarr;", new Character((char) 8594));
            mHTMLSpecialCharacters.put("&darr;", new Character((char) 8595));
            mHTMLSpecialCharacters.put("&harr;", new Character((char) 8596));
            mHTMLSpecialCharacters.put("&crarr;", new Character((char) 8629));
            mHTMLSpecialCharacters.put("&lArr;", new Character((char) 8656));
            mHTMLSpecialCharacters.put("&uArr;", new Character((char) 8657));
            mHTMLSpecialCharacters.put("&rArr;", new Character((char) 8658));
            mHTMLSpecialCharacters.put("&dArr;", new Character((char) 8659));
            mHTMLSpecialCharacters.put("&hArr;", new Character((char) 8660));
            mHTMLSpecialCharacters.put("&forall;", new Character((char) 8704));
            mHTMLSpecialCharacters.put("&part;", new Character((char) 8706));
            mHTMLSpecialCharacters.put("&exist;", new Character((char) 8707));
            mHTMLSpecialCharacters.put("&empty;", new Character((char) 8709));
            mHTMLSpecialCharacters.put("&nabla;", new Character((char) 8711));
            mHTMLSpecialCharacters.put("&isin;", new Character((char) 8712));
            mHTMLSpecialCharacters.put("&notin;", new Character((char) 8713));
            mHTMLSpecialCharacters.put("&ni;", new Character((char) 8715));
            mHTMLSpecialCharacters.put("&prod;", new Character((char) 8719));
            mHTMLSpecialCharacters.put("&sum;", new Character((char) 8721));
            mHTMLSpecialCharacters.put("&minus;", new Character((char) 8722));
            mHTMLSpecialCharacters.put("&lowast;", new Character((char) 8727));
            mHTMLSpecialCharacters.put("&radic;", new Character((char) 8730));
            mHTMLSpecialCharacters.put("&prop;", new Character((char) 8733));
            mHTMLSpecialCharacters.put("&infin;", new Character((char) 8734));
            mHTMLSpecialCharacters.put("&ang;", new Character((char) 8736));
            mHTMLSpecialCharacters.put("&and;", new Character((char) 8743));
            mHTMLSpecialCharacters.put("&or;", new Character((char) 8744));
            mHTMLSpecialCharacters.put("&cap;", new Character((char) 8745));
            mHTMLSpecialCharacters.put("&cup;", new Character((char) 8746));
            mHTMLSpecialCharacters.put("&int;", new Character((char) 8747));
            mHTMLSpecialCharacters.put("&there4;", new Character((char) 8756));
            mHTMLSpecialCharacters.put("&sim;", new Character((char) 8764));
            mHTMLSpecialCharacters.put("&cong;", new Character((char) 8773));
            mHTMLSpecialCharacters.put("&asymp;", new Character((char) 8776));
            mHTMLSpecialCharacters.put("&ne;", new Character((char) 8800));
            mHTMLSpecialCharacters.put("&equiv;", new Character((char) 8801));
            mHTMLSpecialCharacters.put("&le;", new Character((char) 8804));
            mHTMLSpecialCharacters.put("&ge;", new Character((char) 8805));
            mHTMLSpecialCharacters.put("&sub;", new Character((char) 8834));
            mHTMLSpecialCharacters.put("&sup;", new Character((char) 8835));
            mHTMLSpecialCharacters.put("&nsub;", new Character((char) 8836));
            mHTMLSpecialCharacters.put("&sube;", new Character((char) 8838));
            mHTMLSpecialCharacters.put("&supe;", new Character((char) 8839));
            mHTMLSpecialCharacters.put("&oplus;", new Character((char) 8853));
            mHTMLSpecialCharacters.put("&otimes;", new Character((char) 8855));
            mHTMLSpecialCharacters.put("&perp;", new Character((char) 8869));
            mHTMLSpecialCharacters.put("&sdot;", new Character((char) 8901));
            mHTMLSpecialCharacters.put("&lceil;", new Character((char) 8968));
            mHTMLSpecialCharacters.put("&rceil;", new Character((char) 8969));
            mHTMLSpecialCharacters.put("&lfloor;", new Character((char) 8970));
            mHTMLSpecialCharacters.put("&rfloor;", new Character((char) 8971));
            mHTMLSpecialCharacters.put("&lang;", new Character((char) 9001));
            mHTMLSpecialCharacters.put("&rang;", new Character((char) 9002));
            mHTMLSpecialCharacters.put("&loz;", new Character((char) 9674));
            mHTMLSpecialCharacters.put("&spades;", new Character((char) 9824));
            mHTMLSpecialCharacters.put("&clubs;", new Character((char) 9827));
            mHTMLSpecialCharacters.put("&hearts;", new Character((char) 9829));
            mHTMLSpecialCharacters.put("&diams;", new Character((char) 9830));
        }
        return mHTMLSpecialCharacters;
    }

}
