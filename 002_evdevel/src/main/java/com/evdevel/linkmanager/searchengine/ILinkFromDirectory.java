/*
 * Names a directory source, gives a domain's URL and a next link, parses fetched text and returns
 * the parsed link-from objects.
 */
package com.evdevel.linkmanager.searchengine;

public interface ILinkFromDirectory {
  public String GetName();

  public String GetNext();

  public String GetURLForDomain(String aDomain);

  public void Parse(String aBuffer);

  public Object GetLinkFromObjects();
}
