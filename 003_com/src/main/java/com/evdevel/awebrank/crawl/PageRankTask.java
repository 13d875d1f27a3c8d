/*
 * Runs one rank lookup for one site on the scheduler's pool. The constructor queues the task at
 * once. run waits a random delay on every run but the first, idles while paused, then fetches a
 * Google, Alexa or Moz value chosen by the site's rank type and stores it on the site.
 * setForceRank and requestStop set the paused and stopped flags that run checks. Several RankTask
 * getters return fixed empty values.
 */
package com.evdevel.awebrank.crawl;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.project.ProjectUpdateTracker;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.PageRankChecker;
import com.evdevel.util.ProxySettings;
import com.evdevel.util.seo.SeoMozClient;
import com.evdevel.util.seo.UrlMetrics2;

import java.util.ArrayList;
import java.util.Random;
import java.util.logging.Level;

public final class PageRankTask implements RankTask, Runnable
{
  private RankCheck site;
  private int minDelay;
  private int maxDelay;
  private SearchScheduler scheduler;
  protected Random random;
  protected boolean forceRefresh;
  protected boolean started;
  private boolean stopped;
  private boolean paused;
  private ProxySettings proxySettings;
  
  public PageRankTask(SearchScheduler pTS, int pMinDelay, int pMaxDelay, RankCheck pSite, boolean pStarted, boolean pRefreshPr, ProxySettings pProxySettings)
    throws Exception
  {
    // Fields are set before the null check, and the task is queued only after site is known to be
    // non-null, so a failing constructor queues nothing.
    proxySettings = pProxySettings;
    site = pSite;
    random = new Random(System.currentTimeMillis());
    scheduler = pTS;
    minDelay = pMinDelay;
    maxDelay = pMaxDelay;
    forceRefresh = pRefreshPr;
    started = pStarted;
    
    if (site == null)
      throw new Exception();
    
    scheduler.submitTask((Runnable) this);
  }

  public void run()
  {
    if (!started)
      started = true;
    else
      waitRandomDelay();
    
    int ticks = 0;
    // Polls every 500 ms while paused and logs a heartbeat every 11 polls, about every 5.5
    // seconds.
    while (paused)
    {
      ticks++;

      if (ticks > 10)
      {
        ProjectUpdateTracker.logProgress(null);
        ticks = 0;
      }

      try
      {
        Thread.sleep(500);
      }
      catch (InterruptedException e) {}
    }
    
    // A stopped task returns here without calling onItemFinished.
    if (stopped)
      return;

    float prFloat = -1;
    float urlPrFloat = -1;

    String url2 = null;

    if ( this.site.getDisplayUrl().indexOf("://") == -1)
    {
      url2 = "http://" + this.site.getDisplayUrl();
    }
    else
    {
      url2 = this.site.getDisplayUrl();
    }

    try
    {
      // Types 0 and 1 use the page-rank checker, passing proxy details when present; types 2 and 3
      // fetch Moz metrics, and type 3 also stores getUrl() in urlPrFloat.
      if ( this.site.getRankType() == 0)
      {
        if ( proxySettings != null)
          prFloat = PageRankChecker.getGooglePageRank().getLandeTo(url2, true, proxySettings.getUsername(), proxySettings.getTimeout(), 
            proxySettings.isUseNtlm(), proxySettings.getRealm(), proxySettings.getScheme(), proxySettings.isEnabled());
         else
          prFloat = PageRankChecker.getGooglePageRank().getLandeTo(url2);
      }
      else if ( this.site.getRankType() == 1)
      {
        if ( proxySettings != null)
          prFloat = PageRankChecker.getAlexaPageRank().getLandeTo(url2, true, proxySettings.getUsername(), proxySettings.getTimeout(), 
            proxySettings.isUseNtlm(), proxySettings.getRealm(), proxySettings.getScheme(), proxySettings.isEnabled());
        else
          prFloat = PageRankChecker.getAlexaPageRank().getLandeTo(url2);
      }
      else if ( this.site.getRankType() == 2)
      {
        SeoMozClient ma = new SeoMozClient(Application.GetMozRankAccessID(), Application.GetMozRankSecretKey(), Application.getLogBridge());
        UrlMetrics2 de = ma.getUrlMetrics(url2, proxySettings);
        
        if ( de != null)
        {
          prFloat = (float) de.getMozRank();
        }
      }
      else if ( this.site.getRankType() == 3)
      {
        SeoMozClient ma = new SeoMozClient(Application.GetMozRankAccessID(), Application.GetMozRankSecretKey(), Application.getLogBridge());
        UrlMetrics2 de = ma.getUrlMetrics(url2, proxySettings);
        
        if ( de != null)
        {
          prFloat = (float) de.getMozRank();
          urlPrFloat = (float) de.getUrl();
        }
      }
      
      // -2 only marks the site succeeded; any other value goes to updateRank, including the
      // default -1 when no metrics came back or the type is outside 0 to 3.
      if ( prFloat != -2F)
      {
        site.updateRank(prFloat, urlPrFloat);
      }
      else
      {
        this.site.markSucceeded();
      }
    }
    catch (AbstractMethodError e)
    {
      // Whatever the failure, the site is still marked succeeded and the scheduler is told the
      // task finished.
      AbstractApplication.log(
        Level.SEVERE, 
        LocalizedStrings.format(Application.getResourceBundle(), "pr.jar.error"), 
        e);
      this.site.markSucceeded();
    }
    catch (Throwable e)
    {
      AbstractApplication.log(Level.INFO, "Could not get pageranks for " + site.getDisplayUrl(), e);
      this.site.markSucceeded();
    }
    scheduler.onItemFinished(this);
  }

  public long getNumericValue()
  {
    return 0;
  }

  public String getSearchKey()
  {
    return "";
  }

  public Query getQuery()
  {
    return null;
  }

  public ArrayList getUrlList()
  {
    return null;
  }

  /**
   * Sets the paused flag that run polls before any lookup.
   */
  public void setForceRank(boolean pValue)
  {
    paused = pValue;
  }

  public void requestStop()
  {
    stopped = true;
  }

  public ISearchEngine getSearchEngine()
  {
    return site.getSearchEngine();
  }

  public RankCheckBase getRankJob()
  {
    return site;
  }

  public int getCount()
  {
    return 0;
  }
  
  /**
   * Returns at once unless SearchScheduler.isNiceToSEs() is true and the random delay is nonzero;
   * otherwise it sleeps in 200 ms steps until the deadline or a stop request, between
   * onWorkerSleep and onWorkerWake.
   */
  protected void waitRandomDelay()
  {
    if (!SearchScheduler.isNiceToSEs())
      return;

    long time = System.currentTimeMillis();

    int delay = 0;
    if ((maxDelay != 0) || (minDelay != 0))
    {
      delay = randomInRange(minDelay, maxDelay);
    }

    if ( delay == 0)
      return;
    
    // delay is in seconds.
    long doze_until = time + (delay * 1000);
    scheduler.onWorkerSleep(this);

    int sleepTimes = 0;
    while (System.currentTimeMillis() < doze_until)
    {
      if (stopped)
      {
        break;
      }

      try
      {
        Thread.sleep(200);
        
        sleepTimes++;
        
        //progress is updated after 2 seconds of sleep
        if ( sleepTimes == 10)
        {
          ProjectUpdateTracker.logProgress(null);
          sleepTimes = 0;
        }
      }
      catch (InterruptedException e)
      {
      }
    }

    scheduler.onWorkerWake(this);
  }
  
  /**
   * Result lies in [min, max]: nextInt() % range lies strictly between -range and range, and its
   * absolute value is added to min; e.g. min 5, max 10, nextInt -17 gives -17 % 6 = -5, so 5 + 5 =
   * 10.
   */
  private int randomInRange(int min, int max)
  {
    int range = max - min + 1;
    int number_secs = random.nextInt() % range;
    if (number_secs < 0)
    {
      number_secs = -number_secs;
    }
    return min + number_secs;
  }

  public ProxySettings getProxySettings()
  {
    return this.proxySettings;
  }
}
