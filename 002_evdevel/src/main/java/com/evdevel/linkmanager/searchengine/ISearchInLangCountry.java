/*
 * Lists the country and language codes an engine can limit searches to, and gives a display string
 * for each code.
 */
package com.evdevel.linkmanager.searchengine;

import java.util.ArrayList;

public interface ISearchInLangCountry {

  public ArrayList GetCountries();
  
  public ArrayList GetLanguages();
  
  public String GetDisplayCountryString(String country);

  public String GetDisplayLanguageString(String language);
  
}
