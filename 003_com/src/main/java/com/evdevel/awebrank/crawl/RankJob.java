/*
 * Represents one rank check of a query on one search engine: its engine id, query, numeric state
 * and lazily created option and result holders. The state codes drive isFinished, isSucceeded,
 * isPaused and getProgressPercent, and the mark and set methods move between them. RankOptions
 * also carries the response code and error message, and RankResults carries the page and engine
 * rankings with their timestamp. A static set of registered keys is shared by all jobs.
 */
package com.evdevel.awebrank.crawl;

import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.Query;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class RankJob extends RankCheckBase {

    /**
     * Shared by all jobs and created on the first registerKey; isKeyRegistered returns false
     * before that.
     */
    private static HashSet registeredKeys;

    /**
     * Besides the position, pageCount holds the response code and title holds the error message;
     * see setResponseCode and setErrorMessage.
     */
    static class RankOptions {

        private int rankPosition;
        private int pageCount;
        private String title;
    }

    static class RankResults {

        private long timestamp;
        private ArrayList engineRankings;
        private ArrayList pageRankings;
    }

    private Query query;
    private int engineId;
    private RankOptions options;
    private RankResults results;
    private boolean hasPositions = true;
    private boolean completed;

    public RankJob(int rankCheck, Integer engineId, Query query) {
        super(rankCheck);
        this.engineId = engineId;
        this.query = query;
        // reset clears the state and both holders, and then the job is set inactive.
        reset();
        active = false;
    }


    /**
     * Leaves engineId at 0 and query, options and results null.
     */
    public RankJob() {
    }

    private RankResults ensureResults() {
        if (results == null) {
            results = new RankResults();
        }
        return results;
    }

    private RankOptions ensureOptions() {
        if (options == null) {
            options = new RankOptions();
        }
        return options;
    }

    /**
     * States 2, 3, 4, 5 and 7 count as finished; 0, 1 and 6 do not.
     */
    @Override
    public boolean isFinished() {
        return state == 7 || state == 2
                || state == 3
                || state == 4 || state == 5;
    }

    @Override
    public boolean isSucceeded() {
        return state == 2;
    }

    @Override
    public boolean isPaused() {
        return state == 6;
    }

    /**
     * Only toggles between 1 and 6; any other state is left unchanged.
     */
    @Override
    public void setPaused(boolean paused) {
        if (paused) {
            if (state == 1) {
                state = 6;
            }
        } else {
            if (state == 6) {
                state = 1;
            }
        }
    }

    public Query getQuery() {
        return query;
    }

    public int getEngineId() {
        return engineId;
    }

    @Override
    public String getRankName() {
        return SearchEngineRegistry.getInstance().getDisplayNameById(engineId);
    }

    public int getStoredPosition() {
        if (options == null) {
            return 0;
        }
        return options.rankPosition;
    }

    /**
     * Without options a finished job reports the full scale and an unfinished one 0, whereas
     * getStoredPosition returns 0 in both cases.
     */
    public int getRankPosition() {
        if (options != null) {
            return options.rankPosition;
        }
        return isFinished() ? SearchScheduler.getScale() : 0;
    }

    /**
     * Sets state 2, which isSucceeded reports as success, unless the job was aborted (3).
     */
    public void markPending() {
        if (state == 3) {
            return;
        }
        state = 2;
    }

    /**
     * Only a job in state 1 becomes 7.
     */
    public void markSkipped() {
        if (state == 1) {
            state = 7;
        }
    }

    public void setRunning(boolean value) {
        if (value) {
            state = 4;
        } else {
            state = 5;
        }
    }

    public boolean isAwaitingResult() {
        return state == 4 || state == 5 || state == 3;
    }

    public void setRankPosition(int position) {
        ensureOptions().rankPosition = position;
    }

    public void markAborted() {
        state = 3;
    }

    // negative values are status codes, the others a percentage
    public int getProgressPercent() {
        // State 4 gives -2 and aborted 3 gives -4; state 5 gives 100 when the position reached the
        // scale, else -3. Other states give position over scale as a truncated percentage:
        // position 50 with scale 200 gives 25.
        if (isAwaitingResult()) {
            if (state == 4) {
                return -2;
            }
            if (isAborted()) {
                return -4;
            }
            if (getRankPosition() == SearchScheduler.getScale()) {
                return 100;
            }
            return -3;
        }
        return (int) ((double) getRankPosition() / SearchScheduler.getScale() * 100);
    }

    @Override
    public void reset() {
        state = 0;
        results = null;
        options = null;
    }

    public void setPageRankings(ArrayList pages) {
        ensureResults().pageRankings = pages;
    }

    public ArrayList getPageRankings() {
        if (results == null) {
            return null;
        }
        return results.pageRankings;
    }

    public void setEngineRankings(ArrayList pages) {
        ensureResults().engineRankings = pages;
    }

    public ArrayList getEngineRankings() {
        if (results == null) {
            return null;
        }
        return results.engineRankings;
    }

    public void setTimestamp(long ts) {
        ensureResults().timestamp = ts;
    }

    public long getTimestamp() {
        if (results == null) {
            return 0;
        }
        return results.timestamp;
    }

    /**
     * Options are dropped as well when they hold only default-like values: position at the scale,
     * no error message and response code 0.
     */
    public void clearResults() {
        this.results = null;
        if (options == null) {
            return;
        }
        if (options.rankPosition == SearchScheduler.getScale() && options.title == null && options.pageCount == 0) {
            options = null;
        }
    }

    public boolean hasPositions() {
        return hasPositions;
    }

    /**
     * True when at least one page ranking has a position other than -1; the scan stops at the
     * first such entry. The answer is kept for hasPositions, which reads true until this runs.
     */
    public boolean computePositions() {
        ArrayList rankings = getPageRankings();
        if (rankings == null) {
            return false;
        }
        boolean positionFound = false;
        Iterator iter = rankings.iterator();
        while (!positionFound && iter.hasNext()) {
            RankData rd = (RankData) iter.next();
            positionFound = rd.GetPosition() != -1;
        }
        hasPositions = positionFound;
        return positionFound;
    }

    public boolean isAborted() {
        return state == 3;
    }

    @Override
    public int getResponseCode() {
        if (options == null) {
            return 0;
        }
        return options.pageCount;
    }

    @Override
    public void setResponseCode(int code) {
        ensureOptions().pageCount = code;
    }

    @Override
    public void setErrorMessage(String message) {
        ensureOptions().title = message;
    }

    @Override
    public String getErrorMessage() {
        if (options == null) {
            return null;
        }
        return options.title;
    }

    /**
     * completed is kept apart from state, and reset does not clear it.
     */
    public boolean isCompleted() {
        return completed;
    }

    public void markCompleted() {
        completed = true;
    }

    public static void registerKey(String key){
        if (registeredKeys == null){
            registeredKeys = new HashSet();
        }
        registeredKeys.add(key);
    }

    public static boolean isKeyRegistered(String key){
        if (registeredKeys == null){
            return false;
        }
        return registeredKeys.contains(key);
    }

    @Override
    public String getEngineName(){
        return SearchEngineRegistry.getInstance().getSubEngineName(engineId);
    }

    @Override
    public ISearchEngine getSearchEngine(){
        return SearchEngineRegistry.getInstance().getEngineById(engineId);
    }
}
