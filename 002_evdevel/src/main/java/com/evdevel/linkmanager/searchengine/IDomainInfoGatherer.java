/*
 * Gives the URL to fetch for a domain, parses the fetched text, then returns the description and
 * contact as untyped objects.
 */
package com.evdevel.linkmanager.searchengine;

public interface IDomainInfoGatherer {

  public String GetURLForDomain(String aDomain);

  public void Parse(String aBuffer);

  public Object GetDescription();

  public Object GetContact();

}
