package com.evdevel.awebrank.listeners;

import com.evdevel.awebrank.searchengine.Query;

/**
 * Receives a callback once for each result set, tagged with the engine name and the time of the
 * query.
 */
public interface ResultListener {
    /**
     * Called when new search results are received.
     *
     * @param engine    the name of the search engine
     * @param query     the <code>Query</code> object describing the query
     * @param timestamp the timestamp of the query
     */
    public void onResult(String engine, Query query, long timestamp);
};
