/*
 * Schedules rank-check jobs onto worker tasks and tracks the progress of one gathering run at a
 * time, through a single shared instance. start resets the per-run state, builds fail and search
 * counters, and calls startWorkers, which calls startNextWorker up to the connection limit. Each
 * worker reports back through onWorkerFinished or onItemFinished; these release its proxy, update
 * progress and fail counters, remove it from the WorkerSet and try to start the next job. When
 * nothing is running and no job is new, a run that had failures is restarted up to the retry
 * count; otherwise shutdown notifies the listener. In nice-to-SEs mode an engine gets a second
 * worker only through a proxy not already in use for it, and engines past their fail limit are
 * held back until a wait thread can start them.
 */
package com.evdevel.awebrank.crawl;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationBase2;
import com.evdevel.NamedThreadFactory;
import com.evdevel.Task;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineInfo;
import com.evdevel.awebrank.db.DomainPageResultSet;
import com.evdevel.awebrank.db.FoundURL;
import com.evdevel.awebrank.prefs.PerformanceOptionsPanel;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.event.Refreshable;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectUpdateTracker;
import com.evdevel.resultset.DoubleHashtableResultSet;
import com.evdevel.ui.APIPanel;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.PleaseWait;
import com.evdevel.userlogger.UserLogger;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ProxySettings;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;

import javax.swing.SwingUtilities;

import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;

/**
 * This class acts like an orchestrator for the search engine workers. It 
 * acts as a scheduler of pending rank check tasks.
 *
 */
public class SearchScheduler implements Refreshable {

  /**
   * Round-robin cursor into proxies; nextRoundRobinProxy reads it, advances it after each pick and
   * wraps it to 0 once it reaches the list size.
   */
  private int proxyIndex = 0;

  /**
   * Maps an engine key to the HashSet of proxies currently handed out for it. pickProxy and
   * getSingleProxy add to it and releaseProxy removes from it, all under this table's own lock.
   */
  private Hashtable engineProxies = new Hashtable();

  /**
   * Maps proxyKey(engine, proxy) to the number of workers started through that pair in this run.
   * It is seeded in start only when more than one proxy is set, incremented in startNextWorker,
   * and read by pickProxy to prefer the least-used proxy.
   */
  private Hashtable proxyUsage = new Hashtable();

  /**
   * Read again from Application preferences at every start, like titleFromURLs.
   */
  private boolean titleFromSEs;

  private boolean titleFromURLs;

  /**
   * Created on the first submitTask call and set back to null in shutdown, so a later submit
   * builds a fresh pool.
   */
  private ThreadPoolExecutor threadPool;

  /**
   * Created on the first getInstance call and reused for every run after that.
   */
  private static SearchScheduler instance;

  /**
   * Receives progress, status and stop notifications; most notify helpers return without effect
   * while it is null.
   */
  private DataGathererListener listener;

  /**
   * Set by stop and cleared by start. Restart passes, onWorkerProgress and the wait thread all
   * check it before doing more work.
   */
  private boolean stopped;

  private ResourceBundle messages = Application.getResourceBundle();

  /**
   * The workers now running. Its size, together with hasActiveItem, decides when a run has
   * drained.
   */
  private WorkerSet workers;

  /**
   * Set in start only in nice mode, as the smaller of max connections and the number of
   * fail-counter keys; for example 5 connections and 3 keys gives 3. The wait thread keeps trying
   * to start workers until this many are running.
   */
  private int activeLimit;

  /**
   * Passed to each new worker via its constructor and setForceRank; togglePause flips it and stop
   * forces it to true.
   */
  private boolean paused = false;

  /**
   * Started by startNextWorker when jobs are held back by a fail sleep; shutdown asks it to stop.
   */
  private ConnectionWaitThread waitThread;

  /**
   * Passed to each new worker. startWorkers sets it to its argument for the first batch and then
   * leaves it true for every worker started later.
   */
  private boolean restarting;

  /**
   * The jobs of the current run, each a RankCheckBase; totalCount is its size and the progress
   * divisor.
   */
  private ArrayList gatherers;

  /**
   * Set when a worker reports a failure; once the run drains, it triggers one restart pass and is
   * cleared.
   */
  private boolean updatesFailed;

  /**
   * Shared HTTP connection pool built once in the constructor and handed to every search worker,
   * but not to PageRankTask.
   */
  private MultiThreadedHttpConnectionManager connectionManager = null;

  /**
   * Restart passes done in this run; with a retry count of 3, passes 1 to 3 are allowed and a
   * fourth failure drain goes to shutdown.
   */
  private int restarts;

  private Collection urlCollection;

  private DoubleHashtableResultSet resultSet;

  private HashSet keywordSet;

  /**
   * Job units finished so far: 1.0 per completed job plus fractions for pages. percent is progress
   * * 100 / totalCount.
   */
  private double progress;

  private int totalCount;

  /**
   * Jobs counted as finished, capped at totalCount in completeItem.
   */
  private int finishedCount;

  /**
   * Reset to 0 in start; in the shown code it is only read and written through its getter and
   * setter.
   */
  private int pauseLimit;

  /**
   * When false, workers for the matching engine are built as GenericSearchWorker rather than the
   * API worker; start sets all three ready flags back to true.
   */
  private boolean liveReady;

  private boolean yahooReady;

  private boolean googleReady;

  /**
   * FailCounter per key: the engine name, or proxyKey(engine, proxy) when more than one proxy is
   * set. It is null outside nice mode, and that turns off the fail checks in startNextWorker.
   */
  private HashMap failCounters;

  /**
   * Global sleep-on-fails defaults, read from PerformanceOptionsPanel in start; an engine with an
   * override uses its own values instead.
   */
  private boolean sleepOnFailsDefault;

  private int failsLimitDefault;

  /**
   * Stored in milliseconds: a wait time of 2 minutes is kept as 120000.
   */
  private int failSleepMillis;

  /**
   * EngineCounter per engine that sleeps after a number of searches. It stays null when no engine
   * does, so countSearch and the related getters return early.
   */
  private HashMap engineCounters;

  /**
   * Global search-sleep settings. loadSleepSettings reads the limit and minutes only when nice
   * mode and this flag are both on.
   */
  private boolean sleepOnSearchDefault;

  private int searchLimitDefault;

  private int sleepMinutesDefault;

  /**
   * Preference store behind the static getters; each getter reads it again on every call, so a
   * changed preference applies at the next call.
   */
  private static ApplicationBase2 appStorage = AbstractApplication.GetApplicationStorage();

  /**
   * Lazily created by getSharedMap and cleared at each start, so entries last only one run.
   */
  private static HashMap sharedMap;

  /**
   * Key indices start at -1, meaning no key handed out yet; the nextXKey methods increment before
   * indexing, so the first key used is at index 0.
   */
  private static int googleKeyIndex = -1;

  private static APIPanel.GoogleAjaxKey currentGoogleKey = null;

  private static int yahooKeyIndex = -1;

  private static String currentYahooKey = null;

  private static int bingKeyIndex = -1;

  private static String currentBingKey = null;

  /**
   * Key lists reloaded from Application at each start; they stay null until start has run, and the
   * count getters read their size.
   */
  private static ArrayList googleKeys;

  private static ArrayList yahooKeys;

  private static ArrayList bingKeys;

  /**
   * Static page scale shared by all instances; it divides page counts in the progress math, and 0
   * turns off fractional progress in completeItem.
   */
  private static int scale;

  /**
   * Proxy list given to start and shrunk by removeProxy. Size 0, 1 or more selects the no-proxy,
   * single-proxy or multi-proxy path.
   */
  private Vector proxies;

  private boolean resumeMode;

  public static final int DEFAULT_PAGE_SIZE = 100;

  /**
   * Negative status codes, kept distinct from each other.
   */
  public static final int STATUS_SKIPPED = -2;

  public static final int STATUS_RETRY = -3;

  public static final int STATUS_FAILED = -4;

  public static final int STATUS_TIMEOUT = -5;

  public static final String NUMBER_OF_RESULTS_KEY = "NumberOfResults";

  public static final int DEFAULT_BATCH_SIZE = 50;

  public static final String USE_GOOGLE_AJAX_API_KEY = "UseGoogleAjaxApi";

  public static final String USE_YAHOO_API_KEY = "UseYahooApi";

  public static final String USE_BING_API_KEY = "UseBingApi";

  public static final String RETRY_KEY = "Retry";

  public static final int DEFAULT_RETRY_COUNT = 3;

  public static final String MAX_CONNECTIONS_KEY = "MaxConnex";

  public static final int DEFAULT_MAX_CONNECTIONS = 5;

  public static final String YAHOO_API_KEY_SETTING = "UseYahooApiKey";

  public static final boolean DEFAULT_TITLE_FROM_SES = false;

  public static final String EMPTY_STRING = "";

  public static final boolean DEFAULT_TITLE_FROM_URLS = false;

  public static final String EMPTY_QUERY = "";

  public static final boolean DEFAULT_NICE_TO_SES = true;

  public static final boolean DEFAULT_OVERRIDE_SE_PREFS = false;

  public static final int DEFAULT_PAUSE_START = 15;

  public static final int DEFAULT_PAUSE_BETWEEN_PAGES = 20;

  public static final boolean DEFAULT_SLEEP_ON_FAILS = false;

  public static final int DEFAULT_SLEEP_MIN = 5;

  public static final int DEFAULT_KEYWORDS_NUMBER = 100;

  public static final boolean DEFAULT_KEYWORDS_SLEEP_CHECK = false;

  public static final int DEFAULT_PAUSE_START_MINUTES = 15;

  public static final int DEFAULT_SE_FAILED_NUMBER = 3;

  /**
   * Preference keys read through appStorage; the stored strings must stay as spelled, or saved
   * settings are no longer found.
   */
  public static final String NICE_TO_SES_KEY = "NiceToSEs";

  public static final String OVERRIDE_SE_GLOBAL_PREFS_KEY = "OverwrideSeGlobalPrefs";

  public static final String PAUSE_START_KEY = "PauseBetweenPagesStart";

  public static final String PAUSE_BETWEEN_PAGES_KEY = "PauseBetweenPages";

  public static final String KEYWORDS_SLEEP_CHECK_KEY = "KeywordsSleepCheck";

  public static final String SLEEP_MIN_KEY = "SleepMin";

  public static final String KEYWORDS_NUMBER_KEY = "KeywordsNumber";

  public static final String USE_SE_WAITING_KEY = "UseSearchEnginesWaiting";

  public static final String SE_WAIT_TIME_KEY = "SearchEngineWaitTime";

  public static final String SE_FAILED_NUMBER_KEY = "SearchEngineFailedNumber";

  public static final String SEP_DOLLAR = "$";

  public static final String SEP_HASH = "#";

  public static final String SEP_STAR = "*";

  /**
   * Causes a task to be scheduled for execution at a future time. 
   * If there were no threads in the pool that were initially created, 
   * a new thread is created and used; otherwise a currently existing thread
   * is reused.  
   *
   * @param task
   */
  public void submitTask(Runnable task) {
    // A cached pool grows on demand and reuses idle threads; the null check also rebuilds the pool
    // after shutdown has discarded it.
    if (threadPool == null) {
      threadPool = (ThreadPoolExecutor) Executors
          .newCachedThreadPool(new NamedThreadFactory("dg.poolthread"));
    }
    threadPool.submit(task);
  }

  /**
   * 
   * @return singleton instance of SearchScheduler.
   */
  public static SearchScheduler getInstance() {
    if (instance == null) {
      instance = new SearchScheduler();
    }

    return instance;
  }

  /**
   * Implements from Refreshable interface in order to receive refresh events. 
   */
  public void refresh() {

  }

  /**
   * @param listener the new data gatherer listener.
   */
  public void setListener(DataGathererListener listener) {
    this.listener = listener;
  }

  /**
   * 
   * Determines whether the job is a check of rank type 2 or 3; such checks
   * are keyed by their engine name instead of their search engine.
   *
   * @param job
   * @return
   */
  public boolean isRetryable(RankCheckBase job) {
    // Only RankCheck jobs can be keyed by engine name; every other job type returns false.
    if (!(job instanceof RankCheck)) {
      return false;
    }

    RankCheck check = (RankCheck) job;

    // Rank types 2 and 3 are tracked by getEngineName in proxy and fail-counter keys; all other
    // checks use their search engine's name.
    return check.getRankType() == 2
        || check.getRankType() == 3;
  }

  /**
   * Starts gathering process.  
   *
   * @param gatherers
   * @param urlCollection
   * @param domainPages
   * @param resultSet
   * @param keywords
   * @param proxyList
   * @param resumeMode
   */
  public synchronized void start(ArrayList gatherers, Collection urlCollection,
      DomainPageResultSet domainPages, DoubleHashtableResultSet resultSet,
      HashSet keywords, Vector proxyList, boolean resumeMode) {

    // Resets every per-run value, so nothing from an earlier run leaks into this one; the key
    // state and the ready flags are reset as well.
    this.resumeMode = resumeMode;
    this.proxies = proxyList;
    this.gatherers = gatherers;
    this.totalCount = this.gatherers.size();
    // Reloading the key lists and setting the indices back to -1 makes key rotation start again
    // from the first key.
    googleKeys = Application.GetGoogleAjaxApiKeys();
    yahooKeys = Application.GetYahooApiKeys();
    bingKeys = Application.GetBingApiKeys();
    this.progress = 0.0;
    this.finishedCount = 0;
    this.restarts = 0;
    this.pauseLimit = 0;
    this.urlCollection = urlCollection;
    this.resultSet = resultSet;
    this.keywordSet = keywords;
    googleReady = true;
    googleKeyIndex = -1;
    currentGoogleKey = null;
    yahooReady = true;
    yahooKeyIndex = -1;
    currentYahooKey = null;
    liveReady = true;
    bingKeyIndex = -1;
    currentBingKey = null;
    this.stopped = false;
    this.paused = false;
    this.updatesFailed = false;
    // The worker set and proxy tables are cleared before any worker starts, so stale entries
    // cannot block proxy picks or engine gating.
    this.workers.clear();
    this.engineProxies.clear();
    this.proxyUsage.clear();
    this.titleFromSEs = Application.GetTitleDescriptionFromSEs();
    this.titleFromURLs = Application.GetTitleDescriptionFromURLs();
    if (sharedMap != null) {
      sharedMap.clear();
    }

    // Must run before the counters are built, because the EngineCounter reset reads
    // searchLimitDefault and sleepMinutesDefault.
    loadSleepSettings();
    if (isNiceToSEs()) {
      sleepOnFailsDefault = PerformanceOptionsPanel.isUseSearchEnginesWaiting();
      failSleepMillis = 60000 * PerformanceOptionsPanel.getSearchEngineWaitTime();
      failsLimitDefault = PerformanceOptionsPanel.getSearchEngineFailedNumber();
      failCounters = new HashMap();
      // One FailCounter per engine key; with several proxies there is one per engine-proxy pair,
      // so 2 engines and 3 proxies give 6 counters. containsKey skips duplicates.
      Iterator iter = gatherers.iterator();
      while (iter.hasNext()) {
        RankCheckBase job = (RankCheckBase) iter.next();
        String engineName = isRetryable(job) ? job.getEngineName() : job.getSearchEngine().GetName();
        if (proxies != null && proxies.size() > 1) {
          Iterator iterator = proxies.iterator();
          while (iterator.hasNext()) {
            ProxySettings settings = (ProxySettings) iterator.next();
            String key = proxyKey(engineName, settings);
            if (!failCounters.containsKey(key)) {
              FailCounter counter = new FailCounter(engineName);
              failCounters.put(key, counter);
            }
          }
        } else if (!failCounters.containsKey(engineName)) {
          FailCounter counter = new FailCounter(engineName);
          failCounters.put(engineName, counter);
        }
      }
      this.activeLimit = Math.min(getMaxConnections(), failCounters.keySet().size());
      // Seeds a usage count of 0 for each engine-proxy pair. Jobs that isGoogleMismatch flags use
      // their own engine name, which matches the usage key built in startNextWorker.
      if (proxies != null && proxies.size() > 1) {
        iter = gatherers.iterator();
        while (iter.hasNext()) {
          RankCheckBase job = (RankCheckBase) iter.next();
          String engineName = null;
          if (isRetryable(job)) {
            engineName = job.getEngineName();
          } else {
            engineName = !isGoogleMismatch(job) ? job.getSearchEngine().GetName() : job.getEngineName();
          }
          Iterator iterator = proxies.iterator();
          while (iterator.hasNext()) {
            ProxySettings settings = (ProxySettings) iterator.next();
            String key = proxyKey(engineName, settings);
            if (!proxyUsage.contains(key)) {
              proxyUsage.put(key, 0);
            }
          }
        }
      }
      // && binds tighter than ||: a counter is made when search sleep is on globally, or when the
      // engine overrides the global settings and enables it itself.
      this.engineCounters = null;
      iter = gatherers.iterator();
      while (iter.hasNext()) {
        RankCheckBase job = (RankCheckBase) iter.next();
        String engineName = job.getEngineName();
        SearchEngineInfo info = Application.GetSearchEngine(engineName.hashCode());
        if (sleepOnSearchDefault || info.GetOverrideGlobalSleep() && info.GetSleepOnSearch()) {
          if (this.engineCounters == null) {
            this.engineCounters = new HashMap();
          }
          EngineCounter counter = (EngineCounter) engineCounters.get(engineName);
          if (counter == null) {
            counter = new EngineCounter(engineName);
            engineCounters.put(engineName, counter);
          }
        }
      }
    } else {
      // Outside nice mode the counters are null, so startNextWorker skips fail checks and never
      // starts the wait thread.
      this.failSleepMillis = 0;
      this.failsLimitDefault = 0;
      this.failCounters = null;
      this.engineCounters = null;
    }
    // false marks the first batch as not restarting; later starts go through the callbacks.
    startWorkers(false);
  }

  /**
   * @return the titleFromSEs.
   */
  public boolean isTitleFromSEs() {
    return titleFromSEs;
  }

  /**
   * @return the titleFromURLs.
   */
  public boolean isTitleFromURLs() {
    return titleFromURLs;
  }

  /**
   * Builds the key under which an engine is tracked for a proxy.
   *
   * @param engineName
   * @param settings
   * @return the engine name, followed by the proxy when several proxies are configured
   */
  private String proxyKey(String engineName, ProxySettings settings) {
    // With no settings or exactly one proxy the key is the bare engine name; otherwise the
    // username and timeout are appended, so engine "E" with user "p1" and timeout 30 gives
    // "Ep1:30".
    return engineName + (settings == null || proxies.size() == 1 ? "" : settings.getUsername() + ":" + settings.getTimeout());
  }

  /**
   * @return the resumeMode.
   */
  public boolean isResumeMode() {
    return resumeMode;
  }

  /**
   * 
   * @return true if {@link #stop(boolean)} terminated the gathering threads 
   */
  public boolean isStopped() {
    return stopped;
  }

  /**
   * @return the sharedMap.
   */
  public static HashMap getSharedMap() {
    // Created on first use, so callers always get a map, even before start.
    if (sharedMap == null) {
      sharedMap = new HashMap();
    }
    return sharedMap;
  }

  /**
   * Stop engine workers.
   * @param silent
   */
  public synchronized void stop(boolean silent) {
    // Both flags are set before the workers are told to stop, so callbacks and the wait thread see
    // the stop first.
    this.stopped = true;
    this.paused = true;
    this.setStatus(LocalizedStrings.getString(messages, "stopping"));
    PleaseWait waitDialog = null;
    // The dialog is made only with a UI, a non-silent stop and no configuration error.
    if (AbstractApplication.ShowUI() && !silent && AbstractProject.getConfigurationError() == null) {
      waitDialog = new PleaseWait(null, AbstractUserInterface.getMainFrame(), LocalizedStrings.getString(messages,
          "finish.update"), true);
    }
    final PleaseWait dialog = waitDialog;
    // The stopping work runs in a Task so the dialog below can be shown while it runs; the task
    // closes the dialog on the Swing event thread via invokeLater.
    Task stopTask = new Task() {
      @Override
      public void run() {
        workers.stopAll();
        workers.clear();
        shutdown();
        if (dialog != null) {
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              dialog.close();
            }
          });
        }
      }
    };

    // With a UI and a non-silent stop the task runs on its own thread; otherwise it runs inline,
    // and the workers are stopped before stop returns.
    if (AbstractApplication.ShowUI() && !silent) {
      stopTask.start();
    } else {
      stopTask.run();
    }
    if (dialog != null) {
      dialog.show();
    }
  }

  /**
   * Pauses gathering engines and resumes them.
   */
  public void togglePause() {
    // The new state goes to every running worker through updatePauseStatus; workers created later
    // take it from the field.
    paused = !paused;
    updatePauseStatus(paused);
  }

  /**
   * @return pauseStatus used to determine if it safe to resume the workers. 
   */
  public boolean isPaused() {
    return paused;
  }

  /**
   * 
   * @return true if the job's search engine is "Google Engines" but its
   *         engine name does not contain "Google".
   */
  private boolean isGoogleMismatch(RankCheckBase job) {
    // A null search engine gives false; for a flagged job, proxies and usage are keyed by the
    // job's own engine name.
    if (job.getSearchEngine() == null) {
      return false;
    }
    return job.getSearchEngine().GetName().equals("Google Engines")
        && job.getEngineName().indexOf("Google") == -1;
  }

  /**
   *  Managed the workers task completion. 
   *
   * @param worker
   * @param results
   */
  public synchronized void onWorkerFinished(RankTask worker, ArrayList results) {
    AbstractApplication.log(Level.FINE, "Worker finished: " + worker.getSearchKey()
        + " " + worker.getQuery().GetName());

    RankJob job = (RankJob) worker.getRankJob();

    // The proxy is released under the same key it was picked with: the engine name, or the
    // worker's search key for a flagged job.
    if (!isGoogleMismatch(job)) {
      releaseProxy(worker.getSearchEngine().GetName(), worker.getProxySettings());
    } else {
      releaseProxy(worker.getSearchKey(), worker.getProxySettings());
    }

    boolean failed = false;

    job.markSkipped();

    job.setPageRankings(results);
    job.computePositions();
    job.setEngineRankings(worker.getUrlList());

    job.setTimestamp(worker.getNumericValue());

    // check if worker failed to get the entire list
    if (scale > job.getStoredPosition() && !job.isAwaitingResult()) {
      failed = true;
      job.markPending();
    }

    // A failed job gets rank 0, cleared results and active false; the restart pass resets only
    // inactive jobs, so this is what queues it again.
    if (failed) {
      job.markPending();
      job.setRankPosition(0);
      notifyFailed(job);
      job.setActive(false);
      job.clearResults();
    } else {
      // An aborted job with no page rankings is cleared without a finish notification.
      if ((job.getPageRankings() == null || job.getPageRankings().size() == 0)
          && job.isAborted()) {
        job.clearResults();
      } else {
        notifyFinished(job);
      }
      job.setActive(true);
    }

    if (failed && restarts <= getRetryCount()) {
      ProjectUpdateTracker.logProgress(null);
    } else {
      ProjectUpdateTracker.beginStep1();
    }

    // The size of the worker's URL list is passed as the remaining count to completeItem.
    completeItem(job, worker.getUrlList().size());

    if (failed) {
      String WORKER_FAILED = "Worker failed for search engine {0} and query {1}";
      MessageFormat format = new MessageFormat(WORKER_FAILED);
      String message = format.format(new Object[] { job.getEngineName(),
          job.getQuery().GetName() });
      AbstractApplication.log(Level.FINE, message);
      updatesFailed = true;
      // The count only rises while the counter is not sleeping. When it equals the limit and
      // sleep-on-fails is on, sleepUntil is set: with a limit of 3 and 10 minutes, the third
      // failure holds the key for ten minutes.
      if (failCounters != null) {
        String engineName = job.getEngineName();
        String key = job.getSearchEngine().GetName();
        String proxyKey = proxyKey(key, ((AbstractRankTask) worker)
            .getProxySettings());
        FailCounter counter = (FailCounter) failCounters.get(proxyKey);
        if (counter.sleepUntil == 0) {
          counter.count++;
        }
        if (isSleepOnFails(engineName) && counter.count == getFailsLimit(engineName)) {
          counter.sleepUntil = System.currentTimeMillis() + getFailSleepMillis(engineName);
        }
      }
    }

    // Removed before startNextWorker, so engine gating no longer sees the finished worker.
    workers.remove(worker);

    boolean anyStarted = startNextWorker();

    // The run has drained only when it is not stopped, nothing was started, nothing is running and
    // no job is still new.
    if (!stopped && !anyStarted && workers.size() == 0 && !hasActiveItem()) {
      if (updatesFailed) {
        updatesFailed = false;
        // restarts is incremented before the check, so a retry count of 3 allows three restart
        // passes. The return skips shutdown while a restart is under way.
        if (++restarts <= getRetryCount() && !stopped) {
          Iterator iter = gatherers.iterator();
          while (iter.hasNext()) {
            RankCheckBase check = (RankCheckBase) iter.next();
            if (!check.isActive()) {
              check.reset();
            }
          }
          workers.clear();
          if (!stopped) {
            AbstractApplication.log(Level.FINE, "Restarting workers because some updates failed!");
            startWorkers(true);
            return;
          }
        }
      }

      shutdown();
    }
  }

  /**
   * Manages the {@link RankCheck} job completion
   *
   * @param worker
   */
  public synchronized void onItemFinished(RankTask worker) {
    RankCheck check = (RankCheck) worker.getRankJob();

    // The release key mirrors getProxyFor: engine name for rank types 2 and 3, search engine name
    // otherwise.
    if (isRetryable(check)) {
      releaseProxy(check.getEngineName(), worker.getProxySettings());
    } else {
      releaseProxy(check.getSearchEngine().GetName(), worker.getProxySettings());
    }
    // The isSucceeded branch notifies failure and leaves the check inactive, so a restart pass
    // resets it; the other branch marks it done, notifies finish and sets it active.
    if (check.isSucceeded()) {
      notifyFailed(check);
      check.setActive(false);
    } else {
      check.markDone();
      notifyFinished(check);
      check.setActive(true);
    }
    if (check.isSucceeded() && restarts <= getRetryCount()) {
      ProjectUpdateTracker.logProgress(null);
    } else {
      ProjectUpdateTracker.beginStep2();
    }

    // A remaining count of 0 makes completeItem count the whole unit, with no page fraction.
    completeItem(check, 0);

    if (check.isSucceeded()) {
      MessageFormat failed = new MessageFormat(
          "Worker failed for search engine {0} and query {1}");
      String message = failed.format(new Object[] { check.getEngineName(),
          check.getDisplayUrl() });
      AbstractApplication.log(Level.FINE, message);
      updatesFailed = true;
      // Same fail-counter update as onWorkerFinished, except the key follows isRetryable and the
      // proxy comes from the PageRankTask.
      if (failCounters != null) {
        String engineName = check.getEngineName();
        String key = isRetryable(check) ? check.getEngineName() : check.getSearchEngine().GetName();
        String proxyKey = proxyKey(key, ((PageRankTask) worker).getProxySettings());
        FailCounter counter = (FailCounter) failCounters.get(proxyKey);
        if (counter.sleepUntil == 0) {
          counter.count++;
        }
        if (isSleepOnFails(engineName) && counter.count == getFailsLimit(engineName)) {
          counter.sleepUntil = System.currentTimeMillis() + getFailSleepMillis(engineName);
        }
      }
    }

    workers.remove(worker);

    boolean anyStarted = startNextWorker();

    // Same drain-and-restart rule as onWorkerFinished.
    if (!stopped && !anyStarted && workers.size() == 0 && !hasActiveItem()) {
      if (updatesFailed) {
        updatesFailed = false;
        if (++restarts <= getRetryCount() && !stopped) {
          Iterator iter = gatherers.iterator();
          while (iter.hasNext()) {
            RankCheckBase gatherer = (RankCheckBase) iter.next();
            if (!gatherer.isActive()) {
              gatherer.reset();
            }
          }
          workers.clear();
          if (!stopped) {
            AbstractApplication.log(Level.FINE, "Restarting workers because some updates failed!");
            startWorkers(true);
            return;
          }
        }
      }
      shutdown();
    }
  }

  /**
   * Handles the progress of workers work.
   *
   * @param worker
   * @param remaining
   */
  public synchronized void onWorkerProgress(RankTask worker, int remaining) {
    // Progress after a stop is ignored, so a stopping worker cannot move the bar or reach the
    // listener.
    if (stopped) {
      return;
    }
    RankJob job = (RankJob) worker.getRankJob();

    if (job != null) {
      // The remaining count is stored as the rank position before the progress and got-page
      // notifications are sent.
      job.setRankPosition(remaining);
      updateProgress(worker);
      notifySleepState(job, false);
      ProjectUpdateTracker.logProgress(null);
    }
  }

  /**
   * @param worker
   */
  public void updateProgress(RankTask worker) {
    if (listener == null) {
      return;
    }
    // Each page adds count/scale of a job: 10 results at scale 100 add 0.1. With progress 2.5 over
    // 10 jobs the listener gets 25 percent.
    progress += worker.getCount() / (double) scale;
    double percent = progress * 100.0 / totalCount;
    listener.NotifyWorkerFinished(percent, finishedCount);
  }

  public int getPauseLimit() {
    return pauseLimit;
  }

  public void setPauseLimit(int pauseLimit) {
    this.pauseLimit = pauseLimit;
  }

  /**
   * @return the upper bound of the random pause between pages.
   */
  public static int getPauseBetweenPages() {
    // The static getters read appStorage on every call, so a preference change applies to the next
    // worker created.
    return appStorage.getInt(PAUSE_BETWEEN_PAGES_KEY, DEFAULT_PAUSE_BETWEEN_PAGES);
  }

  /**
   * @return the lower bound of the random pause between pages.
   */
  public static int getPauseBetweenPagesStart() {
    return appStorage.getInt(PAUSE_START_KEY, DEFAULT_PAUSE_START);
  }

  /**
   * @return the niceToSEs.
   */
  public static boolean isNiceToSEs() {
    return appStorage.getBoolean(NICE_TO_SES_KEY, DEFAULT_NICE_TO_SES);
  }

  /**
   * @return the retryCount.
   */
  public static int getRetryCount() {
    return appStorage.getInt(RETRY_KEY, DEFAULT_RETRY_COUNT);
  }

  /**
   * @return the maxConnections.
   */
  private static int getMaxConnections() {
    return appStorage.getInt(MAX_CONNECTIONS_KEY, DEFAULT_MAX_CONNECTIONS);
  }

  /**
   * @return the googleKeys.
   */
  public static ArrayList getGoogleKeys() {
    return googleKeys;
  }

  /**
   * @return the googleKeyCount
   */
  public static int getGoogleKeyCount() {
    return googleKeys.size();
  }

  /**
   * @return the useGoogleAjaxApi.
   */
  public static boolean isUseGoogleAjaxApi() {
    return appStorage.getBoolean(USE_GOOGLE_AJAX_API_KEY, false);
  }

  /**
   * @return the yahooKeys.size()
   */
  public static int getYahooKeyCount() {
    return yahooKeys.size();
  }

  /**
   * @return the yahooKeys.
   */
  public static ArrayList getYahooKeys() {
    return yahooKeys;
  }

  /**
   * @return useYahooApi
   */
  public static boolean isUseYahooApi() {
    return appStorage.getBoolean(USE_YAHOO_API_KEY, false);
  }

  /**
   * @return the bingKeys.size()
   */
  public static int getBingKeyCount() {
    return bingKeys.size();
  }

  /**
   * @return the bingKeys.
   */
  public static ArrayList getBingKeys() {
    return bingKeys;
  }

  /**
   * @return the useBingApi.
   */
  public static boolean isUseBingApi() {
    return appStorage.getBoolean(USE_BING_API_KEY, false);
  }

  /**
   * Gets the settings for the check's proxy.
   *
   * @param job
   * @return
   */
  private ProxySettings getProxyFor(RankCheckBase job) {
    // Rank types 2 and 3 pick by engine name; others pick by their search engine's name.
    if (isRetryable(job)) {
      return pickProxy(job.getEngineName());
    }

    return getProxyForEngine(job.getSearchEngine());
  }

  /**
   * Picks a proxy for the specified engine.
   *
   * @param engine
   * @return a proxy server settings .
   */
  private ProxySettings getProxyForEngine(ISearchEngine engine) {
    return pickProxy(engine.GetName());

  }

  /**
   * @return true if there at least two proxy servers in the app prefs.
   */
  private boolean hasMultipleProxies() {
    if (proxies == null) {
      return false;
    }
    if (proxies.size() > 1) {
      return true;
    }

    return false;
  }

  /**
   * Picks a proxy using the following algorithm:
   * <p/>
   * - when not nice to search engines return the next proxy in round robin order
   * - when nice to search engines, of all proxies that are not yet in use
   * with this search engine, choose the proxy with the lowest number of uses
   */
  private ProxySettings pickProxy(String engineName) {
    // Locks engineProxies, the same lock releaseProxy takes, so a proxy cannot be handed out and
    // released at the same moment.
    synchronized (engineProxies) {
      if (proxies == null || proxies.size() == 0) {
        return null;
      }
      if (proxies.size() == 1) {
        return getSingleProxy(engineName);
      }
      if (!isNiceToSEs()) {
        return nextRoundRobinProxy(engineName);
      }
      HashSet used = (HashSet) engineProxies.get(engineName);
      if (used == null) {
        used = new HashSet();
        engineProxies.put(engineName, used);
      }
      ProxySettings picked = null;
      int usage = 0;
      // Among proxies not in use for this engine, the lowest usage count wins and ties keep the
      // earlier one. With usage A=2, B=1, C=1 and B already in use, C is picked.
      for (int i = 0; i < proxies.size(); i++) {
        ProxySettings candidate = (ProxySettings) proxies.get(i);
        if (!used.contains(candidate)) {
          String key = proxyKey(engineName, candidate);
          Integer count = (Integer) proxyUsage.get(key);
          if (picked == null) {
            picked = candidate;
            usage = count;
          } else {
            if (count.intValue() < usage) {
              picked = candidate;
              usage = count;
            }
          }
        }
      }
      // The pick is marked as in use until releaseProxy. A null result means every proxy is busy
      // for this engine, and startNextWorker then skips the job.
      if (picked != null) {
        used.add(picked);
      }
      return picked;
    }
  }

  /**
   * Removes a proxy from the list of available proxies.
   *
   * @param settings
   *
   */
  public synchronized void removeProxy(ProxySettings settings) {
    // Losing the last proxy stops the run, unless ProxyDirectMode is set to a non-zero value; in
    // that case the message is logged as severe.
    proxies.remove(settings);

    String message = messages.getString("proxyauth")
        + " " + (settings != null ? settings.toString() : "");

    UserLogger.getInstance().logMessage(2, message);
    Level level = Level.INFO;
    if (proxies.size() == 0
        && AbstractApplication.GetApplicationStorage().getInt("ProxyDirectMode", 0) == 0) {
      stop(false);
      level = Level.SEVERE;
    }

    AbstractApplication.log(level, message);
  }

  /**
   * Returns the next proxy in the sequence.
   * <p/>
   *
   * @param engineName
   * @return
   */
  private ProxySettings nextRoundRobinProxy(String engineName) {
    // With 3 proxies, an index of 3 wraps to 0, so picks go 0, 1, 2, 0 and so on. It returns null
    // for one proxy or in nice mode.
    if (proxies == null || proxies.size() <= 1) {
      return null;
    }
    if (isNiceToSEs()) {
      return null;
    }
    if (proxyIndex >= proxies.size()) {
      proxyIndex = 0;
    }
    return (ProxySettings) proxies.get(proxyIndex++);
  }

  /**
   * Returns the only configured proxy server.
   *
   * @param engineName
   *
   * @return the only configured proxy server settings.
   */
  private ProxySettings getSingleProxy(String engineName) {
    // Outside nice mode the single proxy is shared by all workers; in nice mode it is handed out
    // once per engine until released.
    if (proxies == null || proxies.size() == 0 || proxies.size() > 1) {
      return null;
    }
    if (!isNiceToSEs()) {
      return (ProxySettings) proxies.get(0);
    }
    HashSet used = (HashSet) engineProxies.get(engineName);
    if (used == null) {
      used = new HashSet();
      engineProxies.put(engineName, used);
    }
    ProxySettings settings = (ProxySettings) proxies.get(0);
    if (used.contains(settings)) {
      return null;
    } else {
      used.add(settings);
      return settings;
    }
  }

  /**
   * Resets the proxy used by the search engines.
   *
   * @param engineName
   * @param settings
   */
  private void releaseProxy(String engineName, ProxySettings settings) {
    // Does nothing without proxies, for an unknown engine key, or for null settings.
    if (proxies == null || proxies.size() == 0) {
      return;
    }
    synchronized (engineProxies) {
      HashSet used = (HashSet) engineProxies.get(engineName);
      if (used == null) {
        return;
      }
      if (settings != null) {
        used.remove(settings);
      }
    }
  }

  /**
   * Initiates a new worker.
   */
  private synchronized boolean startNextWorker() {
    Application.CallGCIfNecessary();
    // Only matters when the loop ends without starting a worker; it is then true if some job was
    // held by a fail sleep or its worker could not be built, and that starts the wait thread.
    boolean hasDelays = false;
    boolean hasProxies = proxies != null && proxies.size() > 0;
    Iterator iter = gatherers.iterator();
    while (iter.hasNext()) {
      RankCheckBase job = (RankCheckBase) iter.next();
      // Only inactive new jobs are candidates. The first job that can start is started and the
      // method returns true, so each call starts at most one worker.
      if (job.isActive() || !job.isNew()) {
        continue;
      }

      ProxySettings settings = null;
      if (isNiceToSEs()) {
        boolean googleMismatch = false;
        if (!isRetryable(job) && job.getSearchEngine().GetName()
            .equals("Google Engines")
            && job.getEngineName().indexOf("Google") == -1) {
          googleMismatch = true;
        }
        // Engine gating compares search engine objects by reference. If one of that engine's
        // workers is already running, the job needs a free proxy and waits without one; otherwise
        // a proxy is optional and may be null.
        if (!googleMismatch) {
          if (hasWorkerForEngine(job.getSearchEngine())) {
            if (hasProxies) {
              settings = getProxyFor(job);
              if (settings == null) {
                continue;
              }
            } else {
              continue;
            }
          } else {
            if (hasProxies) {
              settings = getProxyFor(job);
            }
          }
        } else {
          // Flagged jobs are gated by engine-name key instead of by the search engine object.
          if (hasWorkerFor(job.getEngineName())) {
            settings = hasProxies ? pickProxy(job.getEngineName())
                : settings;
            if (hasProxies) {
              if (settings == null) {
                continue;
              }
            } else {
              continue;
            }
          } else {
            if (hasProxies) {
              settings = pickProxy(job.getEngineName());
            }
          }
        }
        // A key still in its sleep window returns the proxy and skips the job. After the sleep, a
        // counter at the limit is reset so failures count again from 0.
        if (failCounters != null) {
          String engineName = job.getEngineName();
          String key = isRetryable(job) ? job.getEngineName() : job
              .getSearchEngine().GetName();
          String proxyKey = proxyKey(key, settings);
          FailCounter counter = (FailCounter) failCounters.get(proxyKey);
          if (System.currentTimeMillis() < counter.sleepUntil) {
            hasDelays = true;
            if (settings != null) {
              releaseProxy(googleMismatch ? job.getEngineName() : key, settings);
            }
            continue;
          }
          if (isSleepOnFails(engineName)
              && counter.count == getFailsLimit(engineName)) {
            counter.reset();
          }
        }
        // Usage is counted only with several proxies and a picked proxy, using the same key that
        // start seeded.
        if (proxies != null && proxies.size() > 1 && settings != null) {
          String usageKey = proxyKey(googleMismatch ? job.getEngineName()
              : (isRetryable(job) ? job.getEngineName() : job
                  .getSearchEngine().GetName()), settings);
          Integer usage = (Integer) proxyUsage.get(usageKey);
          usage = Integer.valueOf(usage.intValue() + 1);
          proxyUsage.put(usageKey, usage);
        }
      } else {
        // A null engine name is fine here: outside nice mode pickProxy goes to round robin or to
        // the single proxy and never reads engineProxies.
        settings = pickProxy((String) null);
      }
      hasDelays = true;

      RankTask worker = null;
      try {
        int retry = getRetryCount();
        // With several proxies, the job's status text shows which proxy's username it runs under.
        if (settings != null && hasMultipleProxies()) {
          job.setStatusText(settings.getUsername());
        }
        if (job instanceof RankJob) {
          RankJob rankJob = (RankJob) job;
          String engineName = rankJob.getEngineName();
          // Delays come from the engine's override or the global pause settings, and are 0 outside
          // nice mode.
          int fixedPause = isNiceToSEs() ? getStartDelay(engineName) : 0;
          int randomPause = isNiceToSEs() ? getEndDelay(engineName) : 0;
          // The API worker is used only when its API preference is on, the engine's ready flag is
          // true and at least one key is loaded; otherwise the generic HTTP worker is used.
          if (engineName.equals("Google")) {
            if (!isUseGoogleAjaxApi() || !googleReady || getGoogleKeyCount() <= 0) {
              worker = new GenericSearchWorker(this, connectionManager,
                  scale, fixedPause, randomPause, rankJob, retry, restarting,
                  paused, settings);
            } else {
              worker = new SearchWorker(this, scale,
                  fixedPause, randomPause, rankJob, retry, restarting,
                  paused, settings, connectionManager);
            }
          } else {
            if (engineName.equals("Yahoo")) {
              if (!isUseYahooApi() || !yahooReady || getYahooKeyCount() <= 0) {
                worker = new GenericSearchWorker(this, connectionManager,
                    scale, fixedPause, randomPause, rankJob, retry, restarting,
                    paused, settings);
              } else {
                worker = new YahooSearchWorker(this, scale,
                    fixedPause, randomPause, rankJob, retry, restarting,
                    paused, settings, connectionManager);
              }
            } else {
              if (engineName.equals("Live.com")) {
                if (!isUseBingApi() || !liveReady || getBingKeyCount() <= 0) {
                  worker = new GenericSearchWorker(this, connectionManager,
                      scale, fixedPause, randomPause, rankJob, retry, restarting,
                      paused, settings);
                } else {
                  worker = new BingRankWorker(this, scale,
                      fixedPause, randomPause, rankJob, retry, restarting,
                      paused, settings, connectionManager);
                }
              } else {
                worker = new GenericSearchWorker(this, connectionManager,
                    scale, fixedPause, randomPause, rankJob, retry, restarting,
                    paused, settings);
              }
            }
          }
        } else {
          // Jobs that are not a RankJob are treated as RankCheck and run as PageRankTask, which
          // gets no connection manager.
          String engineName = job.getEngineName();
          int fixedPause = isNiceToSEs() ? getStartDelay(engineName) : 0;
          int randomPause = isNiceToSEs() ? getEndDelay(engineName) : 0;

          worker = new PageRankTask(this, fixedPause, randomPause,
              (RankCheck) job, restarting, paused, settings);
        }
      } catch (Exception e) {
        // A worker that cannot be built gives back its proxy, and the next job is tried in the
        // same call.
        AbstractApplication.log(Level.FINE, "worker data might be null", e);
        if (settings != null) {
          String key = isRetryable(job) ? job.getEngineName() : job
              .getSearchEngine().GetName();
          releaseProxy(isGoogleMismatch(job) ? job.getEngineName() : key, settings);
        }
        continue;
      }

      // The new worker inherits the current pause state; the job is marked ready only after the
      // worker is in the set.
      worker.setForceRank(paused);
      workers.add(worker);
      job.markReady();
      AbstractApplication.log(Level.FINE, "Active workers: " + workers.size());
      return true;
    }

    // The wait thread is started only in nice mode, when a job was held back and no wait thread is
    // alive.
    if (failCounters != null && !isWaitThreadAlive() && hasDelays) {
      waitThread = new ConnectionWaitThread();
      waitThread.start();
    }
    return false;
  }

  /**
   * @param googleReady whether Google is ready.
   */
  public void setGoogleReady(boolean googleReady) {
    // Setting this to false makes later workers for that engine use the generic worker, even with
    // keys loaded.
    this.googleReady = googleReady;
  }

  /**
   * @return googleReady. Check when true, that google is ready.
   */
  public boolean isGoogleReady() {
    return googleReady;
  }

  /**
   * @param yahooReady whether Yahoo is ready.
   */
  public void setYahooReady(boolean yahooReady) {
    this.yahooReady = yahooReady;
  }

  /**
   * @return yahooReady. Check when true, that yahoo search engine is ready.
   */
  public boolean isYahooReady() {
    return yahooReady;
  }

  /**
   * @param liveReady whether the Live search engine is ready.
   */
  public void setLiveReady(boolean liveReady) {
    this.liveReady = liveReady;
  }

  /**
   * @return liveReady. Check when true, that live search engine is ready.
   */
  public boolean isLiveReady() {
    return liveReady;
  }

  /**
   * Handles worker sleep progress.
   *
   */
  public synchronized void onWorkerSleep(RankTask worker) {
    RankCheckBase job = worker.getRankJob();

    if (job != null) {
      // Sleep and wake both reach the listener through NotifyWorkerSleep; only the job's paused
      // flag differs between them.
      job.setPaused(true);
      notifySleepState(job, true);
    }
  }

  /**
   * Handles worker wake up when sleep progress is finished.
   *
   */
  public synchronized void onWorkerWake(RankTask worker) {
    RankCheckBase job = worker.getRankJob();

    if (job != null) {
      job.setPaused(false);
      notifySleepState(job, true);
    }
  }

  /**
   * Notifies the listener that a job sleeps, or, for a rank job that got a
   * page, updates the progress of the project update tracker and the listener.
   * @param job
   * @param sleeping the job state.
   */
  public void notifySleepState(RankCheckBase job, boolean sleeping) {
    if (listener == null) {
      return;
    }
    if (sleeping) {
      listener.NotifyWorkerSleep(job);
    } else {
      if (job instanceof RankJob) {
        // The percent is cast to byte for the tracker, so 42.7 becomes 42.
        double percent = progress * 100.0 / totalCount;
        ProjectUpdateTracker.setStatus((byte) percent);
        listener.NotifyDataGathererGotPage((RankJob) job, percent, finishedCount);
      }
    }
  }

  /**
   * Switches to the appropriate next key used for Google Ajax API. <p/>
   * If all keys were used, null is returned.
   *
   * @param key
   * @return
   * the current Google Ajax Key.
   */
  public static synchronized APIPanel.GoogleAjaxKey nextGoogleKey(APIPanel.GoogleAjaxKey key) {
    // Callers pass the key they were using. If another caller has already rotated away from it,
    // the current key is returned without advancing, so many failures on one key advance only
    // once. A null key with a current key also returns it.
    if (key != null && currentGoogleKey != null && !key.equals(currentGoogleKey)) {
      return currentGoogleKey;
    }
    if (key == null && currentGoogleKey != null) {
      return currentGoogleKey;
    }
    // With keys [k0, k1]: null gives k0, k0 gives k1, and k1 gives null once the index passes the
    // end. currentGoogleKey keeps its last value.
    googleKeyIndex++;
    if (googleKeyIndex >= getGoogleKeys().size()) {
      return null;
    } else {
      currentGoogleKey = (APIPanel.GoogleAjaxKey) getGoogleKeys().get(googleKeyIndex);
      return currentGoogleKey;
    }
  }

  /**
   * Switches to the appropriate next key used for Yahoo API.
   *
   * @param key
   */
  public static synchronized String nextYahooKey(String key) {
    if (key != null && currentYahooKey != null && !key.equals(currentYahooKey)) {
      return currentYahooKey;
    }
    if (key == null && currentYahooKey != null) {
      return currentYahooKey;
    }
    // Same rotation as nextGoogleKey, but running out returns the "API_KEY_NOT_FOUND" string
    // instead of null.
    yahooKeyIndex++;
    if (yahooKeyIndex >= getYahooKeys().size()) {
      return "API_KEY_NOT_FOUND";
    } else {
      currentYahooKey = (String) getYahooKeys().get(yahooKeyIndex);
      return currentYahooKey;
    }
  }

  /**
   * Switches to the appropriate next key used for Bing API.
   *
   * @param key
   */
  public static synchronized String nextBingKey(String key) {
    if (key != null && currentBingKey != null && !key.equals(currentBingKey)) {
      return currentBingKey;
    }
    if (key == null && currentBingKey != null) {
      return currentBingKey;
    }
    // Same rotation as nextGoogleKey; running out returns null.
    bingKeyIndex++;
    if (bingKeyIndex >= getBingKeys().size()) {
      return null;
    } else {
      currentBingKey = (String) getBingKeys().get(bingKeyIndex);
      return currentBingKey;
    }
  }

  /**
   * Stops the gathering for data.
   */
  public void stopGatherers() {
    if (listener == null) {
      return;
    }
    // The workers are cleared before the listener gets both stop notifications, the first with the
    // finished count.
    workers.clear();
    listener.NotifyDataGathererStop(finishedCount, stopped);
    listener.NotifyDataGathererStop(stopped);
  }

  /**
   * Notifies that the check was finished.
   */
  public void notifyFinished(RankCheckBase job) {
    if (listener == null) {
      return;
    }
    if (job == null) {
      return;
    }
    listener.NotifyWorkerFinished(job);
  }

  /**
   * Updates the progress when a check was finished.
   */
  public void completeItem(RankCheckBase job, int remaining) {

    if (listener == null) {
      return;
    }

    if (job == null) {
      return;
    }

    // delta is the finished share of the job: with scale 100 and 30 remaining it is 0.7. When
    // isSucceeded is false progress grows by delta; otherwise it drops by 1 - delta.
    if (scale != 0) {
      double delta = 0.0;
      delta = 1.0 - remaining / (double) scale;
      if (!job.isSucceeded()) {
        progress += delta;
      } else {
        progress -= (1.0 - delta);
      }
    } else {
      if (!job.isSucceeded()) {
        progress += 1.0;
      }
    }

    double percent = progress * 100.0 / totalCount;
    listener.NotifyWorkerFinished(percent, !job.isSucceeded() ? finishedCount + 1 : finishedCount);
    // finishedCount never passes totalCount, so the reported count cannot exceed the job total.
    if (finishedCount < totalCount && !job.isSucceeded()) {
      finishedCount++;
    }
  }

  /**
   * Notify failure.
   */
  public void notifyFailed(RankCheckBase job) {
    if (listener == null) {
      return;
    }
    listener.NotifyWorkerFailed(job);
  }

  /**
   * Gets project urls
   *
   * @param idx
   * @return a collection with the project URLs.
   */
  public IntHashSet getProjectURLs(int idx) {
    if (listener == null) {
      return null;
    }

    return listener.GetProjectURLsForMatchedURL(idx);
  }

  /**
   * Sets the status
   * @param name
   */
  public void setStatus(String name) {
    if (listener == null) {
      return;
    }

    listener.NotifyStatusHandler(name);
  }

  /**
   *
   * @param url
   * @return an ID for a specified URL
   */
  public int getURLID(String url) {
    // Unlike the notify helpers, this has no null check and needs a listener to be set; getURL
    // below is the same.
    return listener.GetURLID(url);
  }

  /**
   *
   * @param url
   * @return the FoundURL object that matches the URL
   */
  public FoundURL getURL(String url) {
    return listener.GetURL(url);
  }

  /**
   * @param value and sets the scale value
   */
  public static void setScale(int value) {
    // Static, so every scheduler and worker shares one scale; set it before starting jobs that use
    // it.
    scale = value;
  }

  /**
   * @return the scale value
   */
  public static int getScale() {
    return scale;
  }

  /**
   * @return the urlCollection
   */
  public Collection getUrlCollection() {
    return this.urlCollection;
  }

  /**
   * @return the resultSet
   */
  public DoubleHashtableResultSet getResultSet() {
    return this.resultSet;
  }

  /**
   * @return the keywordSet
   */
  public HashSet getKeywordSet() {
    return this.keywordSet;
  }

  /**
   * @param urlCollection the urlCollection to set
   */
  public void setUrlCollection(Collection urlCollection) {
    this.urlCollection = urlCollection;
  }

  /**
   * @param resultSet the resultSet to set
   */
  public void setResultSet(DoubleHashtableResultSet resultSet) {
    this.resultSet = resultSet;
  }

  /**
   * @param keywordSet the keywordSet to set
   */
  public void setKeywordSet(HashSet keywordSet) {
    this.keywordSet = keywordSet;
  }

  /**
   * Loads sleep settings. 
   */
  private void loadSleepSettings() {
    sleepOnSearchDefault = appStorage.getBoolean(KEYWORDS_SLEEP_CHECK_KEY,
        DEFAULT_KEYWORDS_SLEEP_CHECK);
    // Outside nice mode, or with search sleep off, the limit and minutes keep their earlier
    // values.
    if (isNiceToSEs() && sleepOnSearchDefault) {
      searchLimitDefault = appStorage.getInt(KEYWORDS_NUMBER_KEY, DEFAULT_KEYWORDS_NUMBER);
      sleepMinutesDefault = appStorage.getInt(SLEEP_MIN_KEY, DEFAULT_SLEEP_MIN);
    }
  }

  /**
   * Shows the pause or gathering status and passes the pause state to the
   * active workers.
   * @param paused the pause state for the workers.
   */
  public synchronized void updatePauseStatus(boolean paused) {
    String status;
    // The status text follows the field, while the workers get the parameter; togglePause passes
    // the same value for both.
    if (this.paused) {
      status = LocalizedStrings.getString(messages, "pause");
    } else {
      status = LocalizedStrings.getString(messages, "gathering");
    }
    setStatus(status);
    workers.pauseAll(paused);
  }

  /**
   * Creates the shared HTTP connection manager:
   * <pre>
   *  - if nice to search engines, only one connection per host is allowed.
   *  - otherwise, up to the maximum number of connections per host is allowed. 
   * </pre>
   */
  private SearchScheduler() {
    // Settings are read once here, so later preference changes do not resize this pool. In nice
    // mode each host gets one connection, otherwise up to the maximum; the total is always the
    // maximum.
    connectionManager = new MultiThreadedHttpConnectionManager();
    connectionManager.getParams().setStaleCheckingEnabled(true);
    int maxConnections = getMaxConnections();
    if (isNiceToSEs()) {
      connectionManager.getParams().setDefaultMaxConnectionsPerHost(1);
    } else {
      connectionManager.getParams().setDefaultMaxConnectionsPerHost(maxConnections);
    }
    connectionManager.getParams().setMaxTotalConnections(maxConnections);
    workers = new WorkerSet();
  }

  /**
   * Stops the scheduler and sets its status to null.
   */
  private void shutdown() {
    AbstractApplication.log(Level.CONFIG, LocalizedStrings.getString(messages, "ds"));

    // The wait thread is asked to stop first, so it does not start new workers while the run is
    // ending.
    if (waitThread != null) {
      waitThread.requestStop();
    }

    setStatus(null);

    stopGatherers();

    // The pool is shut down and nulled, so the next submitTask builds a fresh one.
    if (threadPool != null) {
      threadPool.shutdown();
      threadPool = null;
    }
  }

  /**
   * Starts up to the maximum number of connections workers.
   *
   * @param restarting
   */
  private synchronized void startWorkers(boolean restarting) {
    AbstractApplication.log(Level.FINER, getClass().getName() + ": StartWorkers");
    this.restarting = restarting;
    int maxConnections = getMaxConnections();
    // Stops at the first false or at the maximum; with a maximum of 5 and 2 startable jobs, 2
    // workers start.
    for (int i = 0; i < maxConnections && startNextWorker(); i++) {
    }
    // Every worker started after this first batch is created with restarting true.
    this.restarting = true;
    AbstractApplication.log(Level.FINER, getClass().getName() + ": StartWorkers");
  }

  private boolean hasWorkerFor(String engineName) {
    return workers.hasWorkerForKey(engineName);
  }

  private boolean hasWorkerForEngine(ISearchEngine engine) {
    return workers.hasWorkerForEngineRef(engine);
  }

  /**
   * @return true if any job is still waiting to be started.
   */
  private boolean hasActiveItem() {
    // True if any job is still new, meaning it has not yet been started.
    Iterator iter = gatherers.iterator();
    while (iter.hasNext()) {
      RankCheckBase job = (RankCheckBase) iter.next();
      if (!job.isNew()) {
        continue;
      }
      return true;
    }
    return false;
  }

  private boolean isWaitThreadAlive() {
    if (waitThread == null) {
      return false;
    }
    return waitThread.isAlive();
  }

  /**
   * Each of these per-engine lookups uses the engine's own values when it overrides the global
   * sleep settings, and the global ones otherwise.
   */
  private int getStartDelay(String engineName) {
    SearchEngineInfo info = Application.GetSearchEngine(engineName.hashCode());
    if (!info.GetOverrideGlobalSleep()) {
      return getPauseBetweenPagesStart();
    }
    return info.GetRandomDelayStart();
  }

  private int getEndDelay(String engineName) {
    SearchEngineInfo info = Application.GetSearchEngine(engineName.hashCode());
    if (!info.GetOverrideGlobalSleep()) {
      return getPauseBetweenPages();
    }
    return info.GetRandomDelayEnd();
  }

  /**
   * Returns 0 outside nice mode, as getSleepMinutes, getFailsLimit and getFailSleepMillis also do.
   */
  private int getSleepOnSearchLimit(String engineName) {
    if (!isNiceToSEs()) {
      return 0;
    }
    SearchEngineInfo info = Application.GetSearchEngine(engineName.hashCode());
    if (!info.GetOverrideGlobalSleep()) {
      return searchLimitDefault;
    }
    return info.GetSleepOnSearchLimit();
  }

  private int getSleepMinutes(String engineName) {
    if (!isNiceToSEs()) {
      return 0;
    }
    SearchEngineInfo info = Application.GetSearchEngine(engineName.hashCode());
    if (!info.GetOverrideGlobalSleep()) {
      return sleepMinutesDefault;
    }
    return info.GetSleepOnSearchMinutes();
  }

  private boolean isSleepOnSearch(String engineName) {
    SearchEngineInfo info = Application.GetSearchEngine(engineName.hashCode());
    if (!info.GetOverrideGlobalSleep()) {
      return sleepOnSearchDefault;
    }
    return info.GetSleepOnSearch();
  }

  private int getFailsLimit(String engineName) {
    if (!isNiceToSEs()) {
      return 0;
    }
    SearchEngineInfo info = Application.GetSearchEngine(engineName.hashCode());
    if (!info.GetOverrideGlobalSleep()) {
      return failsLimitDefault;
    }
    return info.GetSleepOnFailsLimit();
  }

  private int getFailSleepMillis(String engineName) {
    if (!isNiceToSEs()) {
      return 0;
    }
    SearchEngineInfo info = Application.GetSearchEngine(engineName.hashCode());
    if (!info.GetOverrideGlobalSleep()) {
      return failSleepMillis;
    }
    // Override minutes are turned into milliseconds: 3 minutes gives 180000.
    return 60000 * info.GetSleepOnFailsMinutes();
  }

  private boolean isSleepOnFails(String engineName) {
    SearchEngineInfo info = Application.GetSearchEngine(engineName.hashCode());
    if (!info.GetOverrideGlobalSleep()) {
      return sleepOnFailsDefault;
    }
    return info.GetSleepOnFails();
  }

  /**
   * Counts a search sent to the specified engine.
   *
   * @param engineName
   */
  public void countSearch(String engineName) {
    if (engineCounters == null) {
      return;
    }
    // Engines without an EngineCounter are not counted; the count is kept in the counter's
    // failCount field.
    EngineCounter counter = (EngineCounter) engineCounters.get(engineName);
    if (counter == null) {
      return;
    }
    counter.failCount++;
  }

  /**
   * @param engineName
   * @return true if sleeping after a number of searches is enabled for the engine.
   */
  public boolean isSleepOnSearchEnabled(String engineName) {
    if (engineCounters == null) {
      return false;
    }
    EngineCounter counter = (EngineCounter) engineCounters.get(engineName);
    if (counter == null) {
      return false;
    }
    return counter.sleeping;
  }

  /**
   * @param engineName
   * @return the minutes to sleep when the search limit of the engine is
   *         reached, otherwise 0.
   */
  public int getSleepMinutesDue(String engineName) {
    if (engineCounters == null) {
      return 0;
    }
    EngineCounter counter = (EngineCounter) engineCounters.get(engineName);
    if (counter == null) {
      return 0;
    }
    // With a limit of 100, a count of 99 or more returns the minutes stored in failLimit, which
    // the reset filled from getSleepMinutes.
    if (counter.sleeping && counter.failCount >= counter.sleepLimit - 1) {
      return counter.failLimit;
    }
    return 0;
  }

  /**
   * Resets the search count of the specified engine.
   *
   * @param engineName
   */
  public void resetSearchCount(String engineName) {
    if (engineCounters == null) {
      return;
    }
    EngineCounter counter = (EngineCounter) engineCounters.get(engineName);
    if (counter == null) {
      return;
    }
    // Sets the search count back to 0, so the limit is measured again from scratch.
    counter.failCount = 0;
  }

  /**
   * Holds the set of active search engine workers.
   */
  static class WorkerSet {

    /**
     * Every operation locks this inner set, so callbacks and the wait thread can read and change
     * it from different threads.
     */
    private HashSet workers = new HashSet();

    void add(Object worker) {
      synchronized (workers) {
        workers.add(worker);
      }
    }

    void remove(Object worker) {
      synchronized (workers) {
        workers.remove(worker);
      }
    }

    void clear() {
      synchronized (workers) {
        workers.clear();
      }
    }

    int size() {
      synchronized (workers) {
        return workers.size();
      }
    }

    void stopAll() {
      synchronized (workers) {
        Iterator iter = workers.iterator();
        while (iter.hasNext()) {
          RankTask worker = (RankTask) iter.next();
          worker.requestStop();
        }
      }
    }

    void pauseAll(boolean paused) {
      synchronized (workers) {
        Iterator iter = workers.iterator();
        while (iter.hasNext()) {
          RankTask worker = (RankTask) iter.next();
          worker.setForceRank(paused);
        }
      }
    }

    boolean hasWorkerForKey(String engineName) {
      synchronized (workers) {
        Iterator iter = workers.iterator();
        while (iter.hasNext()) {
          RankTask worker = (RankTask) iter.next();
          if (worker.getRankJob().getEngineName().equals(engineName)) {
            return true;
          }
        }

        return false;
      }
    }

    boolean hasWorkerForEngineRef(ISearchEngine engine) {
      synchronized (workers) {
        Iterator iter = workers.iterator();
        while (iter.hasNext()) {
          RankTask worker = (RankTask) iter.next();
          // Engines are matched by reference, not by name.
          if (worker.getSearchEngine() == engine) {
            return true;
          }
        }

        return false;
      }
    }
  }

  /** Holds a search engine counter. */
  static class FailCounter {

    public static final int INITIAL_VALUE = 0;

    /**
     * count holds failures since the last reset; sleepUntil is an epoch time in milliseconds, and
     * 0 means the key is not sleeping.
     */
    public int count;

    public long sleepUntil;

    public String engineName;

    public FailCounter(String engineName) {
      this.engineName = engineName;
      reset();
    }

    /**
     * Sets the counter up based on INITIAL_VALUE.
     */
    public void reset() {
      this.count = INITIAL_VALUE;
      this.sleepUntil = INITIAL_VALUE;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
      return "Counter " + count + " Time " + sleepUntil;
    }
  }

  /** Holds a search engine counter. */
  class EngineCounter {

    public static final int INITIAL_VALUE = 0;

    public int count;

    public int sleepTime;

    public int failCount;

    public boolean sleeping;

    public int sleepLimit;

    public int failLimit;

    public String engineName;

    public EngineCounter(String engineName) {
      this.engineName = engineName;
      reset();
    }

    /**
     * An inner class because reset reads the outer per-engine settings: sleepLimit comes from the
     * search limit, failLimit from the sleep minutes, and sleeping from the enabled flag.
     */
    public void reset() {
      this.count = INITIAL_VALUE;
      this.sleepTime = INITIAL_VALUE;
      this.failCount = INITIAL_VALUE;
      this.sleepLimit = getSleepOnSearchLimit(engineName);
      this.failLimit = getSleepMinutes(engineName);
      this.sleeping = isSleepOnSearch(engineName);
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
      return "Counter " + count + " Time " + sleepTime;
    }
  }

  /**
   * Waits until a delayed worker can be started.
   */
  class ConnectionWaitThread extends Task {

    private boolean stopRequested;

    public ConnectionWaitThread() {
      super();
      this.setPriority(Thread.MIN_PRIORITY);
      this.stopRequested = false;
    }

    @Override
    public void run() {
      // Once a second it retries startNextWorker, which takes the scheduler's lock. It keeps going
      // while nothing starts or fewer than activeLimit workers run, and ends on stop or
      // requestStop.
      while (!stopped && !stopRequested
          && (!startNextWorker() || workers.size() < activeLimit)) {
        try {
          Thread.sleep(1000L);
          ProjectUpdateTracker.logProgress(null);
        } catch (InterruptedException e) {
          // just continue
        }
      }
    }

    /**
     * The flag is checked once per loop pass, so the thread ends within about a second.
     */
    public void requestStop() {
      stopRequested = true;
    }
  }
}
