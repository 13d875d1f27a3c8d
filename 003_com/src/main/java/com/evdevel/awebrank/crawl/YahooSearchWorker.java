/*
 * Runs one rank job against the Yahoo web search API on the scheduler's pool. The constructor
 * submits the worker, and run requests result pages ten positions apart. It collects each URL, or
 * a URL, title and summary triple, into urlsToProcess until pageLimit is reached or shouldStop
 * ends the loop. A failed search rotates to the next API key from SearchScheduler; when none
 * remain, the scheduler is marked not ready for Yahoo. Each page adds its reported cache sizes to
 * the scheduler's pause limit, and unless a stop was requested, the scheduler is told the worker
 * finished.
 */
package com.evdevel.awebrank.crawl;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.prefs.PerformanceOptionsPanel;
import com.evdevel.project.ProjectUpdateTracker;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ProxySettings;
import com.evdevel.util.yahoo.YahooSearchClient;
import com.evdevel.util.yahoo.YahooSearchRequest;
import com.yahoo.search.WebSearchResult;
import com.yahoo.search.WebSearchResults;

import java.math.BigInteger;
import java.net.URLDecoder;
import java.util.logging.Level;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;

/**
 * Performs calls to the Yahoo search API for a rank job. When a call fails,
 * it retries with the next available API key until the keys are exhausted.
 *
 */
public final class YahooSearchWorker extends AbstractRankTask
{
	/** Set when every page to find was matched. */
	private boolean searchComplete;

	/**
	 * Creates the worker and submits it to the scheduler.
	 */
	public YahooSearchWorker(SearchScheduler context,
					  int chunkSize,
					  int interval,
					  int pageLimit,
					  RankJob rankJob,
					  int proxyTimeOut,
					  boolean titleSearch,
					  boolean forceRank,
					  ProxySettings proxySettings,
					  MultiThreadedHttpConnectionManager connectionManager)
					  throws Exception
	{
		super(context, chunkSize, interval, pageLimit, rankJob, proxyTimeOut, titleSearch, proxySettings, connectionManager);

		AbstractApplication.log(
								 Level.FINER,
								 "New worker: " + this.rankJob.getEngineName() + ", " +
								 this.rankJob.getQuery().GetName());
		// Set after the super call, which does not take it, and before submitTask, because run may
		// start on another thread as soon as the task is submitted.
		this.forceRank = forceRank;
		this.context.submitTask((Runnable) this);
	}
	
	/**
	 * Executor
	 */
	public void run()
	{
		// Passing null asks the scheduler for its first key; later calls pass the failed key to
		// get the next one.
		String apiKey = SearchScheduler.nextYahooKey(null);
		YahooSearchClient y = new YahooSearchClient(apiKey, proxySettings);
		
		YahooSearchRequest wss = new YahooSearchRequest(getQuery().GetName());
		int delay = 0;
		// Timeouts come from the performance preferences and are set on both the shared connection
		// manager and this client.
		HttpClient client = new HttpClient(connectionManager);		
		client.getHttpConnectionManager().getParams().setConnectionTimeout(PerformanceOptionsPanel.getConnectionTimeOut());
		client.getHttpConnectionManager().getParams().setSoTimeout(PerformanceOptionsPanel.getReadTimeOut());
		client.getParams().setSoTimeout(PerformanceOptionsPanel.getReadTimeOut());
		client.getParams().setConnectionManagerTimeout(PerformanceOptionsPanel.getConnectionTimeOut());
		while(!stopRequested && urlsToProcess.size() < pageLimit)
		{
			Thread.yield();
			
			// In force-rank mode no search is made. The loop only sleeps 500 ms per pass and logs
			// an empty progress once every 11 passes, until a stop is requested.
			if(forceRank)
			{
				delay ++;
				if (delay > 10){
					// periodically report an empty progress while in force-rank mode
					ProjectUpdateTracker.logProgress(null);
					delay = 0;
				}
				
				try
				{
					Thread.sleep(500);
				}
				catch(InterruptedException ignore)
				{
				}
			}
			else
			{
				// The first pass searches at once; each later pass waits for the retry interval
				// first.
				if(!titleEnabled) {
					titleEnabled = true; 
				}
				else {
					// Wait for retry interval
					waitForRetry();
				}

				// Start positions are 1-based in steps of ten, so defaultPosition 0, 1 and 2
				// request results from 1, 11 and 21.
				wss.setStart(new BigInteger(Integer.toString(10 * defaultPosition + 1)));

				WebSearchResults results = null;
				int stallCount = 0;
				// Up to sequence attempts are made, and each failure switches to the next API key.
				// When keys run out, the failure is logged as SEVERE if the scheduler was still
				// marked ready, otherwise as INFO.
				while(results == null && stallCount++ < sequence)
					try
					{
						results = y.search(client, wss, sequence);
					}
					catch(Throwable IoE)
					{
						apiKey = SearchScheduler.nextYahooKey(apiKey);
						if(apiKey != null)
							y.setApiKey(apiKey);
						else
						{
							Level level = Level.INFO;
							if(context.isYahooReady())
								level = Level.SEVERE;
							context.setYahooReady(false);

							AbstractApplication.log(level, 
													 LocalizedStrings.format(
							                                         messages,
							                                         "yahoo.api.key.fail",
							                                         getQuery().GetName()),
													 IoE);
							break;
						}
					}

				// No results after all attempts ends the search for this job.
				if(results == null)
					break;
				
				WebSearchResult[] sr = results.listResults();
				int i = 0;
				// Results with no URL are skipped. A URL that fails to decode is added in raw
				// form, without title and summary even when titles come from search engines.
				for (; i < sr.length && i < pageLimit; i++)
				{
					if(sr[i].getUrl() != null)
					{
						String encodedURL = null;

						try
						{
							encodedURL = URLDecoder.decode(sr[i].getUrl(), "UTF-8");
							if (context.isTitleFromSEs())
							{
								String title = sr[i].getTitle();
								String summary = sr[i].getSummary();
								String[] data = new String[]{encodedURL, title, summary};
								urlsToProcess.add(data);
							}
							else
							{
								urlsToProcess.add(encodedURL);
							}
						}
						catch(Exception e)
						{
							encodedURL = sr[i].getUrl();
							urlsToProcess.add(encodedURL);
						}
					}
				}
				// count holds how many results this page examined, capped at pageLimit.
				count = i;
				int cacheSize = context.getPauseLimit();
				cacheSize += totalCacheSize(sr);
				context.setPauseLimit(cacheSize);
				// After shouldStop, the job is kept running only if every page was found or the
				// limit was filled; an empty result page always marks it not running.
				if(shouldStop())
				{
					if(!searchComplete && urlsToProcess.size() < pageLimit)
						this.rankJob.setRunning(false);
					else
						this.rankJob.setRunning(true);
					break;
				}
				else if(sr.length == 0)
				{	
					this.rankJob.setRunning(false);
					break;
				}
			}
		}
		// A requested stop skips both collecting rankings and the finish notification.
		if(!stopRequested)
		{
			if (results != null)
			{
				collectRankings();
			}
			context.onWorkerFinished(this, results);
		}
	}
	
	/**
	 * Trims URLs beyond pageLimit and processes the rest. It then asks to stop when nothing was
	 * collected, when the count is not a multiple of ten, or when every page was found; for
	 * example, 20 URLs continue to the next page and 23 stop. Unless a stop was requested on
	 * entry, it also reports progress and advances defaultPosition for the next request.
	 */
	private boolean shouldStop()
	{
		if(stopRequested)
			return true;
		
		boolean result = false;
		boolean badInterval = false;
		int overFlow = urlsToProcess.size() - pageLimit;

		//in case we over-collected URLs
		if(overFlow > 0)
		{
			// Removes from the end so the earliest results are kept.
			for(int i = 0; i < overFlow; i++)
				urlsToProcess.remove(urlsToProcess.size() - 1);
		}
		processUrls();
		
		int collected = urlsToProcess.size();

		badInterval = (collected == 0 || (collected % 10 != 0));
		
		searchComplete = isSearchComplete();
		
		if(badInterval || searchComplete)
			result = true;
		if(!stopRequested)
			context.onWorkerProgress(this, urlsToProcess.size());
		
		defaultPosition++;
		return result;
	}
	
	/**
	 * Sums the cache sizes reported for the results. A missing or unparsable size ends the loop,
	 * and the sum reached so far is returned.
	 */
	private int totalCacheSize(WebSearchResult[] sr)
	{
		int total = 0;
		try
		{
			for(int i = 0; i < sr.length; i++)
			{
				total += Integer.parseInt(sr[i].getCache().getSize());
			}			
		}
		catch(Exception e)
		{
			/* No need to print anything; the cache size isn't crucial
			 * If there was a parse error, just discard the interim result and carry
			 * on as normal. */
		}
		return total;
	}
}
