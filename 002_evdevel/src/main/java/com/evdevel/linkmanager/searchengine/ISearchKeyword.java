/*
 * Declares the keyword-search contract. The int constants are control types returned by
 * GetParameterType, and the string constants are message keys for parameter and value labels.
 * GetQuery turns a query and its chosen parameter values into a URL.
 */
package com.evdevel.linkmanager.searchengine;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public interface ISearchKeyword {
  // Objects type
  int kLabel = 0;
  
  int kDrop = 1;
  
  int kText = 2;
  
  int kSelectDateButton = 3;
  
  // Message IDs
  String kAllWords = "all.words";
  
  String kAnyWord = "any.word";
  
  String kExactPhrase = "exact.phrase";
  
  String kNoneOfTheWords = "none.of.words";
  
  String kTextInTitle = "text.in.title";
  
  String kTextInBody = "text.in.body";
  
  String kTextAnywhere = "text.anywhere";
  
  String kTextInURL = "text.in.url";
  
  String kTextInLinks = "text.in.link";
  
  String kSearchUsing = "search.using";
  
  String kSearchTextIn = "search.text.in";
  
  /**
   * aParameters maps each parameter key to its selected value; aPage selects the result page.
   */
  public URL GetQuery(String aQuery, String aSE, HashMap aParameters, int aPage) throws MalformedURLException;
  
  public HashMap GetQueryParameters(String aSearchEngineName);
  
  public String GetParameterDescription(String aSearchEngineName, int aParameterIndex);
  
  public String GetValueDescription(String aSearchEngineName, int aParameterIndex, int aValueIndex);
  
  public int GetMaxParameterIndex();
  
  public int[] GetParameterType(int aParameterIndex);
  
  public void BuildSEParameters();
}
