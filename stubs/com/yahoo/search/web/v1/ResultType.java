/*
 * Stand-in for part of a web-search API client library (com.yahoo.search / com.yahoo.rest), which
 * no package registry serves: the result and error types the program uses. The program sends the
 * requests and parses the XML replies itself (com.evdevel.util.search, com.evdevel.util.yahoo).
 */
package com.yahoo.search.web.v1;

/** One result of a web search reply. */
public interface ResultType {

    String getTitle();

    String getSummary();

    String getUrl();

    String getClickUrl();

    String getModificationDate();

    String getMimeType();

    CacheType getCache();
}
