/*
 * Declares one method returning a user agent string per search engine.
 */
package com.evdevel.awebrank.searchengine;

/**
 * UserAgent
 */
public interface IUserAgent
{
   public abstract String GetUserAgent(String aSearchEngine);
}
