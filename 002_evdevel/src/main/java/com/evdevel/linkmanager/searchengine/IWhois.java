/*
 * Parses raw whois text and exposes registration, update and expiration dates, contacts, supported
 * domain extensions and the raw info. The three int constants serve as indexes, and SetLogger
 * supplies a logger.
 */
package com.evdevel.linkmanager.searchengine;

import java.util.Date;
import java.util.Vector;
import java.util.logging.Logger;

public interface IWhois {

  public static final int kFirstName = 0;
  public static final int kLastName = 1;
  public static final int kEmail = 2;
  
  public void Parse(String aBuffer);
  public Date GetExpirationDate();
  public Date GetRegistrationDate();
  public Date GetUpdateDate();
  public Vector GetContacts();
  public void SetLogger(Logger aLogger);
  public String[] GetDomainExtensions();
  
  public String GetWhoisInfo();
  
}
