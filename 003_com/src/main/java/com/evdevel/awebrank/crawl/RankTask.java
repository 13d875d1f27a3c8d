/*
 * Contract a rank worker offers its scheduler: the job, engine and query it serves, the URLs it
 * has seen, a count and numeric value, proxy settings, a stop request and a force-rank switch.
 */
package com.evdevel.awebrank.crawl;

import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.marker.Tagged;
import com.evdevel.util.ProxySettings;

import java.util.ArrayList;

public interface RankTask extends Tagged{
    long getNumericValue();
    String getSearchKey();
    Query getQuery();
    void requestStop();
    void setForceRank(boolean value);
    ISearchEngine getSearchEngine();
    RankCheckBase getRankJob();
    ArrayList getUrlList();
    int getCount();
    ProxySettings getProxySettings();
}
