package com.evdevel.awebrank.crawl;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.prefs.PerformanceOptionsPanel;
import com.evdevel.project.ProjectUpdateTracker;
import com.evdevel.ui.APIPanel;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ProxySettings;
import com.evdevel.util.gapi.GoogleAjaxSearch;

import java.util.ArrayList;
import java.util.logging.Level;

import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;

/**
 * Fetches result pages for one rank job in batches of eight, appends them to urlsToProcess until
 * the pageLimit is reached, then reports rankings to the scheduler.
 */
public class SearchWorker extends AbstractRankTask
{
  /** Tries per result page. */
  private int retries;
  /** Result pages fetched so far. */
  private int batchCount;
  /** Results the last page gave. */
  private int resultCount;
  /** Set when every page to find was matched. */
  private boolean hasMore;

  public SearchWorker(SearchScheduler pThreadPool, int pIndex, int pCount, int pMaxCount, RankJob pRankJob, int pDefaultPosition, 
    boolean pRerank, boolean pApiEngineSelected, ProxySettings pProxySettings, MultiThreadedHttpConnectionManager pMgr) throws Exception
  {
    super(pThreadPool, pIndex, pCount, pMaxCount, pRankJob, pDefaultPosition, pRerank, pProxySettings, pMgr);
    AbstractApplication.log(Level.FINE, "New worker: " + rankJob.getEngineName() + ", " + rankJob.getQuery().GetName()); 
    forceRank = pApiEngineSelected;
    retries = pDefaultPosition;
    // Submitting from the constructor means run() may start before the caller gets this reference
    // back.
    context.submitTask((Runnable) this);
  }

  public void run() 
  {
    // Passing null asks for a first key; later calls pass the failing key to get the next one.
    APIPanel.GoogleAjaxKey key = SearchScheduler.nextGoogleKey(null);
    GoogleAjaxSearch search = new GoogleAjaxSearch(key, getQuery().GetName(), proxySettings, connectionManager,
      PerformanceOptionsPanel.getReadTimeOut(), PerformanceOptionsPanel.getConnectionTimeOut(), retries, context.isTitleFromSEs());

    try
    {
      int ticks = 0;
      // The loop ends on cancel, on reaching the pageLimit, on a return from a failed status, or when
      // fillBatch() asks to stop.
      while (!stopRequested &&
        (urlsToProcess.size() < pageLimit))
      {
        //allow the thread pool to run
        Thread.yield();
        
        // While forceRank is set, no request is sent; the worker sleeps in 500 ms steps and logs a
        // heartbeat about every 5.5 seconds (11 ticks).
        if (forceRank)
        {
          ticks++;
          if ( ticks > 10)
          {
            ProjectUpdateTracker.logProgress(null);   //put a heartbeat tick so that while fetching this text is displayed.
            ticks = 0;
          }

          try
          {
            Thread.sleep(500);
          }
          catch(InterruptedException e) {}
          
          continue;
        }
        else
        {
          // Only the first batch goes out without the retry wait; each later batch waits first.
          if ( !started)
          {
            started = true;
          }
          else
          {
            waitForRetry();
          }
        }

        // Page offsets move in steps of eight, so batch 0 starts at 0, batch 1 at 8, batch 2 at
        // 16.
        search.setStart(8*batchCount);
        
        int status = -1;
        
        //try the same "start" index a number of times
        for (int i = 0; i++ < retries;)
        {
          status = search.execute();
          
          if ( status == 0
            || status == 1)
          {
            break;
          }
          else if ( status == 2)
          {
            // Status 2 drops this proxy from the pool and records 407, then ends the worker with
            // no further retries.
            context.removeProxy(proxySettings);
            rankJob.setResponseCode(407);
            return;
          }
          else if ( status == 4)
          {
            // Status 4 switches to the next API key and retries the same offset; running out of
            // keys ends the worker.
            key = SearchScheduler.nextGoogleKey(key);
            if ( key == null)
            {
              // Only the first worker to find the keys exhausted logs at SEVERE; the others log at
              // INFO because the flag is already false.
              Level logLevel = context.isGoogleReady() ? Level.SEVERE:Level.INFO;
              
              context.setGoogleReady(false);
              AbstractApplication.log(
                logLevel, 
                LocalizedStrings.format(messages, "google.ajax.api.key.fail", getQuery().GetName()));
              
              int responseCode = search.getResponseStatus();
              String responseDetails = search.getResponseDetails();
              
              if ( responseCode != 0)
              {
                rankJob.setResponseCode(responseCode);
              }
              if ( responseDetails != null)
              {
                rankJob.setErrorMessage(responseDetails);
              }

              return; 
            }
            
            search.setApiKey(key);
          }
          else if ( status == 3)
          {
            int responseCode = search.getResponseStatus();
            String responseDetails = search.getResponseDetails();
            
            if ( responseCode != 0)
            {
              rankJob.setResponseCode(responseCode);
            }
            if ( responseDetails != null)
            {
              rankJob.setErrorMessage(responseDetails);
            }
            
            return;
          }
          else if ( status == -1)
          {
            int responseCode = search.getHttpStatus();
            String message = search.getErrorMessage();
            
            if ( responseCode != 0)
            {
              rankJob.setResponseCode(responseCode);
            }
            if ( message != null)
            {
              rankJob.setErrorMessage(message);
            }
            return;
          }
        }

        ArrayList urls = search.getResults();
        
        int count = 0;        
        if ( urls != null)
        {
          // At most `pageLimit` entries are taken from one page; fillBatch() trims the total back to
          // the pageLimit.
          for ( ;count < urls.size() && count < pageLimit; count++)
          {
            urlsToProcess.add(urls.get(count));
          }
        }

        //number of url entries gathered from search engine for current page 
        resultCount = count;

        // The estimate from the first page is kept, as a string, in valueText.
        if ( batchCount == 0)
        {
          valueText = Long.toString(search.getEstimatedCount());  
        }
        
        // The pause pageLimit grows by the size of every response, so it accumulates over all workers
        // and batches.
        context.setPauseLimit(search.getContentLength() + context.getPauseLimit());
        
        if (fillBatch())
        {
          // hasMore holds isSearchComplete(); stopping short of the pageLimit with it false marks the
          // job as finished.
          if (!hasMore && urlsToProcess.size() < pageLimit)
          {
            //we did not increase the collected urls size, so we have run out of links to try.
            rankJob.setRunning(false);
            break;
          }
          else
          {
            //indicate the fact that there are more results to be fetched from the Search Engine.
            rankJob.setRunning(true);
            break;
          }
        }
      }
    }
    finally
    {
      // A stopRequested worker skips ranking and never calls onWorkerFinished.
      if (!stopRequested)
      {
        if (results != null)
        {
          collectRankings();
        }
        context.onWorkerFinished(this, results);
      }
    }
  }

  /* Truncates the collected url list to the pageLimit and processes the urls.
   * Returns true if the search should stop, false otherwise.
   */
  private boolean fillBatch()
  {
    if (stopRequested)
      return true; 
    boolean result = false;
    boolean increment = false;

    //truncate the collected urls to the pageLimit
    int remove = urlsToProcess.size() - pageLimit;
    if ( remove > 0)
    {
      for ( int i = 0; i < remove; i++)
      {
        urlsToProcess.remove(urlsToProcess.size() - 1);
      }
    }
    
    processUrls();
    
    int urls = urlsToProcess.size();
    
    // For example, 16 URLs keep going, while 13 mean the last page was short and stop the search.
    if ((urls == 0) 
      || (urls % 8 != 0) 
      || (resultCount == 0))
    {
      increment = true;
    }
    
    hasMore = isSearchComplete();
    
    if (increment || hasMore )
    {
      result = true;
    }

    if (!stopRequested)
    {
      context.onWorkerProgress(this, urlsToProcess.size());
    }
  
    // The batch counter advances even when stopping, and the next offset is based on it.
    batchCount++;
    return result;
  }
}
