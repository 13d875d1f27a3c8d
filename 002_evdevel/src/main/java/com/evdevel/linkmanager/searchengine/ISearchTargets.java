/*
 * Declares one method that builds a URL searching for pages within a given domain.
 */
package com.evdevel.linkmanager.searchengine;

import java.net.MalformedURLException;
import java.net.URL;

public interface ISearchTargets {

  public URL GetSearchTargetQuery(String aDomainName) throws MalformedURLException;

}
