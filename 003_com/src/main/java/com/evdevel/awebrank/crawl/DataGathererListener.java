package com.evdevel.awebrank.crawl;

import com.evdevel.awebrank.db.FoundURL;
import com.evdevel.util.IntHashSet;

/**
 * Listener for notifying GUI that an event occurred in the crawler
 *
 */
public interface DataGathererListener
{
	void NotifyStatusHandler(String msg);
	
	/**
	 * Reports worker progress together with a count.
	 */
	void NotifyWorkerFinished(double progress, int count);
	
	
	
	/**
	 * Reports that a single rank check has finished.
	 */
	void NotifyWorkerFinished(RankCheckBase rankCheck);
	
	/**
	 * Notify that the DataGatherer has stopped.
	 */
	void NotifyDataGathererStop(int queryDepth, boolean success);
	
	/**
	 * Overloaded notification that the DataGatherer has stopped.
	 */
	void NotifyDataGathererStop(boolean success);
	
	/**
	 * Notify that a result page has been retrieved.
	 * 
	 *@param dr   the rank job
	 */
	void NotifyDataGathererGotPage(RankJob dr, double dbl, int type);
	
	/**
	 * Notify the GUI that a worker is sleeping.
	 *
	 * @param workerIndex - the worker that is sleeping
	 */
	void NotifyWorkerSleep(RankCheckBase workerIndex);
	
	/**
	 * Notify the GUI that a worker failed.
	 *
	 * @param worker - the worker
	 */
	void NotifyWorkerFailed(RankCheckBase worker);
	
	/**
	 * Get the ID of an URL from the project's DB.
	 *
	 * @param sUrl The URL to search
	 */
	int GetURLID(String sUrl);
	
	/**
	 * Get the URL record for the given address.
	 */
	FoundURL GetURL(String sUrl);
	
	/**
	 * Get the project URLs for a matched URL.
	 */
	IntHashSet GetProjectURLsForMatchedURL(int articleDBID);
}
