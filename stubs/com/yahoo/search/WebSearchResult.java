/*
 * Stand-in for part of a web-search API client library (com.yahoo.search / com.yahoo.rest), which
 * no package registry serves: the result and error types the program uses. The program sends the
 * requests and parses the XML replies itself (com.evdevel.util.search, com.evdevel.util.yahoo).
 */
package com.yahoo.search;

import com.yahoo.search.web.v1.CacheType;
import com.yahoo.search.web.v1.ResultType;

/** One result of a web search. */
public class WebSearchResult {

    private final ResultType result;

    public WebSearchResult(ResultType result) {
        this.result = result;
    }

    public String getTitle() {
        return result.getTitle();
    }

    public String getSummary() {
        return result.getSummary();
    }

    public String getUrl() {
        return result.getUrl();
    }

    public String getClickUrl() {
        return result.getClickUrl();
    }

    public CacheType getCache() {
        return result.getCache();
    }
}
