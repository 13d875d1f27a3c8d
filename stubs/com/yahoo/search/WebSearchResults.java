/*
 * Stand-in for part of a web-search API client library (com.yahoo.search / com.yahoo.rest), which
 * no package registry serves: the result and error types the program uses. The program sends the
 * requests and parses the XML replies itself (com.evdevel.util.search, com.evdevel.util.yahoo).
 */
package com.yahoo.search;

import com.yahoo.search.web.v1.ResultSet;
import com.yahoo.search.web.v1.ResultType;

import java.math.BigInteger;
import java.util.List;

/** The results of a web search, read from a web search reply. */
public class WebSearchResults {

    private final ResultSet resultSet;

    public WebSearchResults(ResultSet resultSet) {
        this.resultSet = resultSet;
    }

    public WebSearchResult[] listResults() {
        List results = resultSet.getResult();
        WebSearchResult[] list = new WebSearchResult[results == null ? 0 : results.size()];

        for (int i = 0; i < list.length; i++) {
            list[i] = new WebSearchResult((ResultType) results.get(i));
        }
        return list;
    }

    public BigInteger getTotalResultsAvailable() {
        return resultSet.getTotalResultsAvailable();
    }

    public BigInteger getTotalResultsReturned() {
        return resultSet.getTotalResultsReturned();
    }

    public BigInteger getFirstResultPosition() {
        return resultSet.getFirstResultPosition();
    }
}
