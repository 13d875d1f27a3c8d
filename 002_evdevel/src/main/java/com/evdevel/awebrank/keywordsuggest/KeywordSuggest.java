package com.evdevel.awebrank.keywordsuggest;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * Each source is a name with an icon path and patterns; subclasses register them in their
 * constructor and set the two priority flags before parsing.
 */
public abstract class KeywordSuggest implements IKeywordSuggest 
{
    /** Sursele de KeywordSuggest, dupa nume */
    protected HashMap mKeywordSuggestSources = new HashMap();
    /**
     * Imaginile deja incarcate, dupa cale
     */
    private HashMap mIcons = new HashMap();
    /**
     * Daca rezultatele au si o a doua valoare si daca aceasta apare prima in regexp
     */
    protected boolean mHasPriority;
    /**
     * Read only when mHasPriority is true; ignored otherwise.
     */
    protected boolean mPriorityFirst; 
    protected static final String kImagePathAU = "com/evdevel/awebrank/searchengine/au.gif";
    protected static final String kImagePathBR = "com/evdevel/awebrank/searchengine/br.gif";
    protected static final String kImagePathDK = "com/evdevel/awebrank/searchengine/dk.gif";
    protected static final String kImagePathFR = "com/evdevel/awebrank/searchengine/fr.gif";
    protected static final String kImagePathIT = "com/evdevel/awebrank/searchengine/it.gif";
    protected static final String kImagePathNL = "com/evdevel/awebrank/searchengine/nl.gif";
    protected static final String kImagePathAT = "com/evdevel/awebrank/searchengine/at.gif";
    protected static final String kImagePathPT = "com/evdevel/awebrank/searchengine/pt.gif";
    protected static final String kImagePathES = "com/evdevel/awebrank/searchengine/es.gif";
    protected static final String kImagePathCH = "com/evdevel/awebrank/searchengine/ch.gif";
    protected static final String kImagePathUK = "com/evdevel/awebrank/searchengine/uk.gif";
    protected static final String kImagePathDE = "com/evdevel/awebrank/searchengine/de.gif";
    protected static final String kImagePathUS = "com/evdevel/awebrank/searchengine/us.gif";


    protected void AddKeywordSuggestSource(String title, String iconResourceName, String regExpMozilla)
    {
        AddKeywordSuggestSource(title, iconResourceName, regExpMozilla, null);
    }

    /**
     * Adauga o sursa de KeywordSuggest in lista
     *
     * @param title              Titlul regexp-ului
     * @param iconResourceName   Numele resursei pentru icon
     * @param regExpMozilla      String ce reprezinta regexp-ul prin care se face extragerea datelor in Mozilla
     * @param omitRegExp         Regexp care selecteaza (grupul 1) partea din pagina analizata
     */
    protected void AddKeywordSuggestSource(String title, String iconResourceName, 
            String regExpMozilla, String omitRegExp)
    {
        KeywordSuggestSource kwss = new KeywordSuggestSource(title, iconResourceName, regExpMozilla, omitRegExp);
        // Keyed by title, so adding an existing title replaces the old source.
        mKeywordSuggestSources.put(title, kwss);
    }

    public ArrayList GetKeywordSuggestSources()
    {
        return new ArrayList(mKeywordSuggestSources.keySet());
    }

    public ImageIcon GetImage(String source)
    {
        KeywordSuggestSource kwss = (KeywordSuggestSource) mKeywordSuggestSources.get(source);
        // An unregistered source name gives null here and a NullPointerException.
        return GetImageIcon(kwss.GetImagePath());
    }

    public boolean HasPriorityFirst()
    {
        return mPriorityFirst;
    }

    /**
     * Extrage din pagina continutul corespunzator expresiei regulate pentru KeywordSuggestSource data
     *
     * @param page             Textul paginii html
     * @param source           Numele sursei
     * @return                 ArrayList cu perechi {cuvant cheie, a doua valoare}
     */
    public ArrayList GetResultsFromPage(String page, String source) 
    {
        KeywordSuggestSource kwss = (KeywordSuggestSource) mKeywordSuggestSources.get(source);
        ArrayList info = new ArrayList();
        
        // DOTALL lets .*? span line breaks inside a table row; CASE_INSENSITIVE lets upper- and
        // lower-case tags match the same pattern.
        Pattern p = Pattern.compile(kwss.GetRegExpMozilla(), Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
        
        String newPage = null;
        
        if (kwss.GetOmitRegEx() != null)
        {
            Pattern frp = Pattern.compile(kwss.GetOmitRegEx(), Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
            Matcher fm = frp.matcher(page);
            
            if (fm.find())
            {
                // Only group 1 of the first match is kept; if the select pattern has no match, the
                // whole page is searched instead.
                newPage = fm.group(1);
            }
            else
            {
                newPage = page;
            }
        }
        else
        {
            newPage = page;
        }

        Matcher m = p.matcher(newPage);
        // Declared outside the loop, so without priority position stays null for every row.
        String position = null; 
        String title = null;

        while (m.find()) 
        {
            if (mHasPriority == false) 
            {
                title = m.group(1);
            } 
            else if (mPriorityFirst == true) 
            {
                position = m.group(1);
                title = m.group(2);
            } 
            else 
            {
                position = m.group(2);
                title = m.group(1);
            }
            // Strips any tags caught inside the keyword text, for example "<b>shoes</b>" becomes
            // "shoes"; a null group is left null.
            if (title != null && title.length() > 0) 
            {
                // elimina tag-urile html din cuvantul cheie
                title = title.replaceAll("<[^>]*?>", "");
            }
            // Each result is {keyword, second value}; an empty page gives an empty list.
            String[] kw = new String[2];
            kw[0] = title;//titlu
            kw[1] = position;
            info.add(kw);
        }
        return info;
    }

    /**
     * Crearea imaginii din jar. Daca user.home nu este o cale de retea, un URL
     * "jar:file://" este rescris ca "jar:file:/". Imaginile incarcate sunt retinute.
     *
     * @param path Calea la imagine
     * @return Obiectul ImageIcon
     */
    private ImageIcon GetImageIcon(String path) 
    {
        // Daca imaginea a fost deja incarcata, o reutilizam
        ImageIcon icon = (ImageIcon) mIcons.get(path); 
        if (icon != null) 
        {
            return icon;
        }
        // A path not on the class path gives null here and a NullPointerException on the next
        // line.
        URL url = this.getClass().getClassLoader().getResource(path);
        String absPath = url.toString();
        int pos = absPath.indexOf("jar:file://");

        // A home starting with two backslashes is a network share; then the URL is left as is.
        boolean asNetwork = !System.getProperty("user.home").startsWith("\\\\");
        if (asNetwork && pos != -1) 
        {
            absPath = absPath.substring(pos + 11);
            try 
            {
                url = new URL("jar:file:/" + absPath);
            } 
            catch (MalformedURLException mue) 
            {
            }
        }
        icon = new ImageIcon(url);
        // Cached by path, so every source sharing an image gets the same icon object.
        mIcons.put(path, icon);
        return icon;
    }
}
