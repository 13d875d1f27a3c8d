package com.evdevel.awebrank.keywordsuggest;

import java.util.ArrayList;

import javax.swing.ImageIcon;

/**
 * Interfata pentru KeywordSuggest engine
 */
public interface IKeywordSuggest
{
    /**
     * Browser kind codes; none of the shown classes read them.
     */
    public final static int kIE = 0;
    public final static int kMozilla = 1;

    /**
     * URL-ul pentru KeywordSuggestSource data
     *
     * @param source           Numele sursei
     * @return                 URL
     */
    public String GetURL(String source);


    /**
     * Extrage din pagina continutul corespunzator expresiei regulate pentru KeywordSuggestSource data
     *
     * @param page             Textul paginii html
     * @param source           Numele sursei
     * @return                 Arraylist cu listele de string-uri ce contin cuvintele cautate
     *                         si numarul de rezultate, atomat prioritar/neprioritar.
     */
    public ArrayList GetResultsFromPage(String page, String source);

    public String GetDisplay(String source);

    /**
     * Order follows the HashMap key set, so it is not the registration order and can change.
     */
    public ArrayList GetKeywordSuggestSources();

    public ImageIcon GetImage(String source);

    /**
     * True when the second value is group 1 and the keyword group 2 in the source pattern.
     */
    public boolean HasPriorityFirst();
}
