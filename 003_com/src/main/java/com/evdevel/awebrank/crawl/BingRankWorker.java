/*
 * Fetches Bing API result pages for one rank job and gathers their URLs into urlsToProcess until
 * pageLimit is reached, the results run out or a stop is requested. The constructor hands the
 * worker to the scheduler, which calls run. Each pass fetches page positionToCheck, retrying up to
 * sequence times and reacting to the client's status codes. It then copies the URLs and calls
 * trimAndCheckDone, which processes them, reports progress and advances the page. Unless stopped,
 * the finally block collects rankings and passes results to the scheduler, early returns included.
 */
package com.evdevel.awebrank.crawl;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.prefs.PerformanceOptionsPanel;
import com.evdevel.project.ProjectUpdateTracker;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ProxySettings;
import com.evdevel.util.search.client.BingApiClient;

import java.util.ArrayList;
import java.util.logging.Level;

import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;

public class BingRankWorker extends AbstractRankTask {

    /** Result page to fetch next, counted from 0. */
    private int positionToCheck;

    public BingRankWorker(SearchScheduler context, int sequence, int siteSearchLimit, int mainRank,
                          RankJob rankJob, int positionToCheck, boolean isRandomPrefix, boolean forceRank,
                          ProxySettings proxyData, MultiThreadedHttpConnectionManager theConnManager) throws Exception {
        super(context, sequence, siteSearchLimit, mainRank, rankJob, positionToCheck, isRandomPrefix, proxyData,
                theConnManager);
        AbstractApplication.log(Level.FINE, "New worker: " + this.rankJob.getEngineName() + ", "
                + this.rankJob.getQuery().GetName());
        this.forceRank = forceRank;
        // Submitted as the last step, so forceRank is already set by the time the scheduler can
        // run the task.
        this.context.submitTask((Runnable) this);
    }

    public void run() {
        // Starts from the key nextBingKey gives for null; on status 4 the current key is passed
        // back to get another, and a null return is taken as all keys tried.
        String apiKey = SearchScheduler.nextBingKey(null);
        BingApiClient bingClient = new BingApiClient(
                apiKey,
                getQuery().GetName(),
                proxySettings,
                connectionManager,
                PerformanceOptionsPanel.getReadTimeOut(),
                PerformanceOptionsPanel.getConnectionTimeOut(),
                sequence,
                context.isTitleFromSEs());
        try {
            int loopCounter = 0;
            while (!stopRequested && urlsToProcess.size() < pageLimit) {
                Thread.yield();
                if (forceRank) { // idle while forceRank is set
                    // Counts idle passes: the counter reaches 11 after about 5.5 seconds of 500 ms
                    // sleeps, then progress is logged and counting restarts.
                    if (++loopCounter > 10) {
                        ProjectUpdateTracker.logProgress(null);
                        loopCounter = 0;
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                    continue; // re-check the stopRequested and forceRank conditions
                }

                // titleEnabled marks the first page, which is fetched at once; every later page
                // first goes through waitForRetry.
                if (!titleEnabled) {
                    titleEnabled = true;
                } else {
                    waitForRetry();
                }

                // The API offset counts results, ten per page: page 0 starts at 0, page 2 at 20.
                bingClient.setOffset(10 * positionToCheck);
                int statusCode = -1;
                int attemptCount = 0;
                // Each search uses one of sequence attempts, a key swap after status 4 included; a
                // status not handled below simply tries again, and when the attempts run out the
                // client's results are read as they stand.
                while (attemptCount++ < sequence) {
                    statusCode = bingClient.search();
                    if (statusCode == 0) {
                        // process results
                        break;
                    }
                    else if (statusCode == 2) {
                        // Status 2 drops this proxy from the scheduler and records HTTP 407, Proxy
                        // Authentication Required; the return still runs the finally block.
                        context.removeProxy(proxySettings);
                        rankJob.setResponseCode(407);
                        return;
                    }
                    if (statusCode == 4) {
                        // got invalid application id
                        apiKey = SearchScheduler.nextBingKey(apiKey);
                        if (apiKey == null) {
                            // checked all possible api keys, disable bing search
                            Level logLevel = context.isLiveReady() ? Level.SEVERE : Level.INFO;
                            context.setLiveReady(false);
                            AbstractApplication.log(logLevel,
                                    LocalizedStrings.format(messages, "bing.api.key.fail", getQuery().GetName()));
                            return; // no keys available
                        }
                        bingClient.setAppId(apiKey);
                        continue;
                    }
                    else if (statusCode == 3) {
                        // Status 3 records the API's own error code and message; status -1 below
                        // records the HTTP response code and the client's error message instead.
                        int apiErrorCode = bingClient.getApiErrorCode();
                        String errorMessage = bingClient.getApiMessage();
                        if (apiErrorCode != 0) { // log error code
                            rankJob.setResponseCode(apiErrorCode);
                        }
                        if (errorMessage != null) { // log error message
                            rankJob.setErrorMessage(errorMessage);
                        }
                        return;
                    }
                    else if (statusCode == -1) { // got nothing
                        int responseCode = bingClient.getStatusCode();
                        String errorMessage = bingClient.getErrorMessage();
                        if (responseCode != 0) { // log response code
                            rankJob.setResponseCode(responseCode);
                        }
                        if (errorMessage != null) { // log error message
                            rankJob.setErrorMessage(errorMessage);
                        }
                        return;
                    }
                }
                // At most pageLimit URLs are copied from a page, and count holds
                // how many were taken; it is 0 when there are no results.
                ArrayList<String> urls = bingClient.getResults();
                int count = 0;
                if (urls != null)
                    for (count = 0;
                        count < urls.size() && count < pageLimit;
                        count++) {
                        urlsToProcess.add(urls.get(count));
                    }
                // Kept for trimAndCheckDone, which treats a page that gave zero URLs as the end of
                // the results.
                this.count = count;
                if (positionToCheck == 0) {
                    valueText = Long.toString(bingClient.getTotal());
                }
                context.setPauseLimit(bingClient.getBodyLength() + context.getPauseLimit());
                if (trimAndCheckDone()) {
                    // The job is marked running when the search was found complete or the URL
                    // quota is full; otherwise it is marked not running.
                    if (started || urlsToProcess.size() >= pageLimit) {
                        rankJob.setRunning(true);
                    } else {
                        rankJob.setRunning(false);
                    }
                    break;
                }

            }
        } finally {
            if (!stopRequested) {
                if (results != null) {
                    collectRankings();
                }
                context.onWorkerFinished(this, results);
            }
        }

    }

    /**
     * Returns true when fetching should end: at once on a stop request, otherwise after trimming,
     * processing and reporting, when the list is empty, its size is not a multiple of ten, the
     * last page gave no URLs, or isSearchComplete holds. For example, 23 URLs (23 % 10 = 3) ends
     * the search, while 30 URLs from full pages moves on to the next page.
     */
    private boolean trimAndCheckDone() {
        if (stopRequested) {
            return true;
        }
        boolean done = false;
        boolean doAgain = false;

        // Drops the surplus from the end, so the earliest-ranked URLs are kept: with pageLimit 50
        // and 57 URLs, the last 7 go.
        int toRemove = urlsToProcess.size() - pageLimit;
        if (toRemove > 0) {
            for (int i = 0; i < toRemove; i++) {
                // remove the last elements in the urlsToProcess list
                urlsToProcess.remove(urlsToProcess.size() - 1);
            }
        }
        // process what we've found so far
        processUrls();
        int queryResultCount = urlsToProcess.size();
        if (queryResultCount == 0 || (queryResultCount % 10) != 0 || this.count == 0) {
            doAgain = true;
        }
        started = isSearchComplete();
        done = doAgain || started;
        if (!stopRequested) {
            context.onWorkerProgress(this, urlsToProcess.size());
        }
        positionToCheck++;
        return done;
    }
}
