package com.evdevel.awebrank.ranking;

import com.evdevel.awebrank.searchengine.Query;

/**
 * Told of each ranking result as it arrives: the engine, the query and the time of the result.
 */
public interface RankingListener
{
    /**
     * Called once per result as each arrives, not once per finished ranking.
     */
    public void onResult(String engineName, Query query, long time);
}
