/*
 * Contract for engines that run keyword searches with extra options. GetQuery turns a keyword,
 * country, parameter map and option into a URL, and the other methods describe those parameters so
 * input controls can be built for them.
 */
package com.evdevel.linkmanager.searchengine;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public interface ISearchKeyword {

    /**
     * Control kinds placed in the arrays returned by GetParameterType; Hotbot, for example,
     * returns drop, label, text.
     */
    public final int kLabel = 0;
    public final int kDrop = 1;
    public final int kText = 2;
    public final int kSelectDateButton = 3;

    public static final String kAllWords = "all.words";
    public static final String kAnyWord = "any.word";
    public static final String kExactPhrase = "exact.phrase";
    public static final String kNoneOfTheWords = "none.of.words";
    
    public static final String kTextInTitle = "text.in.title";
    public static final String kTextInBody = "text.in.body";
    public static final String kTextAnywhere = "text.anywhere";
    public static final String kTextInURL = "text.in.url";
    public static final String kTextInLinks = "text.in.link";

    public static final String kSearchUsing = "search.using";
    public static final String kSearchTextIn = "search.text.in";

    /**
     * Resource keys for the domain-filter label and its two values, resolved through Message.Arg.
     */
    public static final String kDomainFilter = "google.domain.filter";
    public static final String kOnly = "only";
    public static final String kDont = "dont";
    
    public URL GetQuery(String keyword, String country, HashMap SEParameters, int option) throws MalformedURLException;
    
    public HashMap GetQueryParameters(String country);
    public String GetParameterDescription(String param, int index);
    public String GetValueDescription(String param, int index, int value);
    public int GetMaxParameterIndex();
    public int[] GetParameterType(int index);
    
	/* Builds list of advanced parameters for a search engine.
	 */
    public void BuildSEParameters();
}
