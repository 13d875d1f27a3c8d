/*
 * Runs as a background thread that downloads successive result pages of one query from a search
 * engine over HTTP and ranks the URLs on them against a set of prefix rules. Each pass of run
 * either starts a GET for the current page or reads one chunk of its body. At the end of a page,
 * processPage asks the engine to extract URLs and decides whether to stop or to fetch the next
 * page after a random delay. Other threads steer the worker only through the paused and stopped
 * flags, which the loop polls. Unless a stop was requested, the collected SearchStat entries,
 * padded with entries for unmatched rules, go back to the gatherer through WorkerStopped.
 */
package com.evdevel.awebrank.datagather;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.listeners.SearchStat;
import com.evdevel.awebrank.project.NamedColor;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.util.LogUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpRecoverableException;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.methods.GetMethod;

class GatherWorker extends Thread {
  /**
   * Bounds two things: the GET retry loop in run, which allows up to maxRetries + 1 attempts, and
   * the count of empty or timed-out reads that readChunk accepts.
   */
  public int maxRetries = 0;

  private final int maxPages;
  private final int maxDelay;
  private final int minDelay;

  private Random random;

  private final String userAgent;

  private final DataGatherer gatherer;
  private final ISearchEngine searchEngine;
  private final String         queryKey;
  private final Query          query;
  private final ArrayList      urls;
  private final Logger         logger;
  private final ResourceBundle bundle;
  /**
   * Set from other threads through setPaused, unpause and requestStop, and only read by the
   * polling loops in run, readChunk and delayBeforeRetry.
   */
  private boolean              paused;
  private boolean              stopped;
  private final NamedColor[]   rules;

  /**
   * Stays null until the first page reaches collectResults, so a worker that never finishes a page
   * reports a null array.
   */
  private ArrayList results;

  private static final int BUFFER_SIZE      = 30720;
  private static final int CHAR_BUFFER_SIZE = 4140;

  private int pageIndex;

  /**
   * Starts as an estimated page size for getProgress and is replaced by the real size of a page
   * once it has been read completely.
   */
  private int                          totalBytes        = BUFFER_SIZE;
  private int                          bytesRead;
  private MultiThreadedHttpConnectionManager connectionManager = null;
  
  private int                          connectTimeout;
  private int                          readTimeout;
  private static final String          CONNECT_TIMEOUT_KEY  = "Connect Timeout";
  private static final String          READ_TIMEOUT_KEY     = "Read Timeout";
  private static final int             DEFAULT_CONNECT_TIMEOUT = 60000;
  private static final int             DEFAULT_READ_TIMEOUT    = 30000;

  public GatherWorker (DataGatherer gatherer, MultiThreadedHttpConnectionManager connectionManager, Logger logger, ResourceBundle bundle,
      int maxPages, int minDelay, int maxDelay, ISearchEngine searchEngine, String queryKey,
      Query query, int maxRetries, NamedColor[] rules) {
    this.gatherer = gatherer;
    this.logger = logger;
    this.bundle = bundle;
    
    this.connectionManager = connectionManager;
    
    this.maxPages = maxPages;
    this.maxDelay = maxDelay;
    this.minDelay = minDelay;
    this.random = new Random (System.currentTimeMillis ());
    this.searchEngine = searchEngine;
    this.queryKey = queryKey;
    this.query = query;
    this.maxRetries = maxRetries;

    urls = new ArrayList ();
    this.rules = rules;

    // Timeouts (in milliseconds) and the user agent come from the user preferences node for this
    // package, with the defaults above when a key is absent.
    Preferences node = Preferences.userNodeForPackage (getClass ());
    connectTimeout = node.getInt (CONNECT_TIMEOUT_KEY, DEFAULT_CONNECT_TIMEOUT);
    readTimeout = node.getInt (READ_TIMEOUT_KEY, DEFAULT_READ_TIMEOUT);

    userAgent = node.get ("UserAgent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;)");

    this.logger.fine ("New worker: " + searchEngine.GetName () + ", " + query.GetName () + ", " + this.rules.length + " url(s).");
    setPriority (Thread.MIN_PRIORITY);
    // The thread starts from the constructor, after every field has been assigned, so callers
    // never call start themselves.
    start ();
  }

  public void unpause () {
    paused = false;
  }

  public void setPaused (boolean paused) {
    this.paused = paused;
  }

  public void requestStop () {
    stopped = true;
  }

  public ISearchEngine getSearchEngine () {
    return searchEngine;
  }

  public String getQueryKey () {
    return queryKey;
  }

  public Query getQuery () {
    return query;
  }

  public ArrayList getUrls () {
    return urls;
  }

  public int getPageIndex () {
    return pageIndex;
  }

  public int getProgress () {
    // Clamping bytesRead keeps the value at or below 100; for example 15360 of 30720 gives 50.
    // totalBytes is never zero because readChunk only replaces it with a non-zero bytesRead.
    return Math.min (bytesRead, totalBytes) * 100 / totalBytes;
  }
  /**
   * Holds the URLs of every page read so far. scanIndex is how far collectResults has looked, so
   * each URL is scanned once and its index is its rank across all pages.
   */
  private ArrayList extractedUrls;
  private int       scanIndex;

  public void run () {
    extractedUrls = new ArrayList ();
    boolean extractOK;

    URL url = null;
    BufferedReader reader = null;
    HttpClient client = null;
    HttpMethod method = null;
    
    StringBuffer readBuffer = new StringBuffer (BUFFER_SIZE);
    char[] buffer = new char[CHAR_BUFFER_SIZE];

    outer: while (!stopped && pageIndex < maxPages) {
      Thread.yield ();
      if (paused) {
        try {
          Thread.sleep (500);
        } catch (InterruptedException ex) {
        }
        continue;
      }

      try {
        // A null url means no request is open for the current page; once it is set, later passes
        // read the body chunk by chunk.
        if (url == null) {
          readBuffer.setLength (0);

          url = searchEngine.GetQueryURL (query, pageIndex, queryKey);
          
          //create an HTTP connection to the URL and issue a GET:
          client = new HttpClient (connectionManager);
          
          // Set the default timeout in case we don't get a response
          // from the server.
          client.setTimeout(readTimeout);
          client.setConnectionTimeout(connectTimeout);
          method = new GetMethod (url.toString ());
          method.setFollowRedirects (true);
          method.setRequestHeader (new Header("User-Agent", userAgent));
          
          configureProxy (client, method);

          int statusCode = -1;
          
          // retry recoverable failures up to maxRetries times:
          int i;
          // Recoverable exceptions leave statusCode at -1 and retry; any other IOException stops
          // retrying. The recoverable catch must come first so that it is not swallowed by the
          // IOException branch.
          for (i=0, statusCode = -1; statusCode == -1 && i <= maxRetries && !stopped; i++) {
              try {
                  statusCode = client.executeMethod (method);
              } catch (HttpRecoverableException ex) {
              } catch (IOException ex) {
                      break;
              }
          }

          // Leaving the outer loop still lets the code after it report whatever results exist,
          // unless a stop was requested.
          if (statusCode == -1 || stopped) {
            break;
          }
         
          // openReader also closes the reader of the previous page.
          reader = openReader (reader, method);
          if (reader == null) {
            logger.info ("Error creating stream.");
            break;
          }
          statusCode = method.getStatusCode ();
         if (statusCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
             
             // A 407 means the proxy rejected the credentials, which would fail for every worker,
             // so the gatherer is told to stop them all.
             if (method.getStatusCode() == HttpURLConnection.HTTP_PROXY_AUTH) {
                 logger.log(Level.SEVERE, "proxyauth");
                 gatherer.StopWorkers();
             } else {
                logger.log (Level.INFO, "resp", new Object[]{new Integer(statusCode), queryKey, url.toString()});
             }
            break;
          }
        } else {
          int read = readChunk (reader, buffer, readBuffer);
          switch (read) {
          case 0: // end of page
            // processPage has already advanced pageIndex. It returns true when the engine reported
            // a successful extraction or every rule has a match, and that ends the search.
            extractOK = processPage (readBuffer.toString ());

            if (!extractOK) {
              // fetch the next page. set url to null
              url = null;
              // Skips the delay when the loop condition is about to end the loop anyway.
              if (pageIndex < maxPages) {
                delayBeforeRetry ();
              }
              continue outer;
            }
            // The page that ended the search is recorded, and the code then falls into case 1 to
            // leave the outer loop.
            gatherer.SetLastPage (queryKey, query.GetName (), pageIndex);

            // fall-through

          case 1: // read error
            break outer;

          case 2: // data read; continue reading
          }
        }
      } catch (MalformedURLException ex) {
        LogUtil.log (logger, Level.INFO, "malq", queryKey, ex);
        break;

      } catch (UnsupportedEncodingException ex) {
        final String encoding = searchEngine.GetEncoding ();
        LogUtil.log (logger, Level.INFO, "uenc", encoding, ex);
        break;

      } catch (IOException ex) {
        LogUtil.log (logger, Level.INFO, "conex", queryKey, ex);
        break;
      }
    } // end outer

    // A worker stopped by request does not report back, so the gatherer only hears about workers
    // that ran to their end.
    if (!stopped) {
      SearchStat[] array = null;
      if (results != null) {
        // Adds a placeholder SearchStat for each rule that no URL matched, so every rule appears
        // in the report.
        addMissingResults ();
        array = new SearchStat[results.size ()];
        int index = 0;
        for (Iterator it = results.iterator (); it.hasNext ();) {
          array[index++] = (SearchStat) it.next ();
        }
      }
      gatherer.WorkerStopped (GatherWorker.this, array);
    }

    // Runs on every exit path, including a requested stop, so the pooled connection is returned to
    // the shared manager.
    closeReader (reader);
    if (method != null) {
      method.releaseConnection ();
    }
  }

  private int randomBetween (int min, int max) {
    // The remainder lies strictly between -(range) and range, so flipping the sign gives 0 to max
    // - min. For example, min 2, max 5 and nextInt -7 give -3, then 3, then 5.
    int n = random.nextInt () % (max - min + 1);
    if (n < 0) {
      n = -n;
    }
    return min + n;
  }

  private void closeReader (BufferedReader reader) {
    try {
      if (reader != null) {
        reader.close ();
      }
    } catch (IOException ex) {
    }
  }

  private BufferedReader openReader (BufferedReader reader, HttpMethod method) throws IOException {
    if (reader != null) {
      reader.close ();
    }
    if (method == null) {
      return null;
    }

    InputStream is = method.getResponseBodyAsStream ();
    if (is == null) {
      return null;
    }
    // An encoding the runtime does not support throws UnsupportedEncodingException, which run
    // catches and logs under "uenc".
    InputStreamReader isr = new InputStreamReader (is, searchEngine.GetEncoding ());
    return new BufferedReader (isr, BUFFER_SIZE);
  }

  /**
   * Scans only URLs added since the last call. Each URL is appended to urls, and the rules are
   * tried from last to first. The first rule whose name prefixes the URL creates one SearchStat
   * holding the page, the overall rank and the rank within this batch. For example, with
   * savedIndex 10, the URL at index 13 gets ranks 13 and 3.
   */
  private void collectResults () {
    if (results == null) {
      results = new ArrayList ();
    }

    final int savedIndex = scanIndex;

    final int N = extractedUrls.size ();

    while (scanIndex < N) {
      String url = (String) extractedUrls.get (scanIndex);
      urls.add (url);

      for (int r = rules.length - 1; r >= 0; r--) {
        if (!url.startsWith (rules[r].getName ())) {
          continue;
        }

        final SearchStat searchStat = new SearchStat (url, pageIndex, scanIndex, scanIndex - savedIndex);
        results.add (searchStat);
        searchStat.incrementClicks ();

        break;
      }
      scanIndex++;
    }
  }

  /**
   * Matches by exact URL, unlike hasResultFor, and returns null for a null list or no match.
   */
  private SearchStat findResult (ArrayList al, String string) {
    if (al == null) {
      return null;
    }
    for (Iterator it = al.iterator (); it.hasNext ();) {
      SearchStat stat = (SearchStat) it.next ();
      if (stat.getUrl ().compareTo (string) == 0) {
        return stat;
      }
    }
    return null;
  }

  /**
   * Uses a prefix test, the same way collectResults matches rule names against URLs.
   */
  private boolean hasResultFor (ArrayList al, String string) {
    if (al == null) {
      return false;
    }
    for (Iterator it = al.iterator (); it.hasNext ();) {
      SearchStat stat = (SearchStat) it.next ();
      if (stat.getUrl ().startsWith (string)) {
        return true;
      }
    }
    return false;
  }

  private void addMissingResults () {
    if (results == null) {
      return;
    }

    for (int r = 0; r < rules.length; r++) {
      NamedColor rule = rules[r];
      if (!hasResultFor (results, rule.getName ())) {
        SearchStat searchStat = new SearchStat (rule.getName (), true);
        results.add (searchStat);
      }
    }
  }

  /**
   * Waits a random whole number of seconds between minDelay and maxDelay, or no time when both are
   * zero. It sleeps in 200 ms steps so that requestStop ends the wait within about that long.
   */
  private void delayBeforeRetry () {
    final long t1 = System.currentTimeMillis ();
    int deltaT = 0;

    if (maxDelay != 0 || minDelay != 0) {
      deltaT = randomBetween (minDelay, maxDelay);
    }

    final long t2 = t1 + deltaT * 1000;

    while (System.currentTimeMillis () < t2 && !stopped) {
      try {
        Thread.sleep (200);
      } catch (InterruptedException ex) {
      }
    }
  }

  /**
   * Returns true to end the search. A parse exception leaves the result false, so the worker moves
   * on to the next page after saving the failing HTML. pageIndex and bytesRead change in every
   * case, so the next page and its progress start fresh.
   */
  private boolean processPage (String page) {
    boolean result;
    boolean extractOK = false;
    result = false;
    gatherer.WorkerGotPage (this, pageIndex, query.GetName ());
    try {
      extractOK = searchEngine.ExtractURLsFromPage (page, extractedUrls, queryKey);
      collectResults ();
      if (extractOK) {
        result = true;
      } else if (allRulesMatched ()) {
        result = true;
      }
    } catch (Exception ex) {
      LogUtil.log (logger, Level.INFO, "parsex", queryKey, ex);

      dumpParseErrorPage (page);
    }

    pageIndex++;
    bytesRead = 0;

    if (extractOK) {
      gatherer.SetLastPage (queryKey, query.GetName (), pageIndex);
    }

    return result;
  }

  /**
   * Writes to the same file each time, so only the last page that failed to parse is kept. Write
   * errors are ignored.
   */
  private void dumpParseErrorPage (String pageStr) {
    File dest = new File (Application.GetApplicationFolder (), "ParseExceptionPage.html");
    Writer fw = null;
    try {
      fw = new BufferedWriter (new FileWriter (dest));
      fw.write (pageStr);
    } catch (IOException ex2) {
      // ignore
    } finally {
      try {
        if (fw != null) {
          fw.close ();
        }
      } catch (IOException ex) {
      }
    }
  }

  /**
   * True only if results exist and every rule name prefixes at least one collected URL. With no
   * rules it is true as soon as any page has been collected.
   */
  private boolean allRulesMatched () {
    if (results == null) {
      return false;
    }
    for (int r = 0; r < rules.length; r++) {
      NamedColor rule = rules[r];
      if (!hasResultFor (results, rule.getName ())) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns 0 at end of page, 1 on a read error or too many empty reads, and 2 after appending
   * data. Counts are characters after decoding, not raw bytes.
   */
  private int readChunk (BufferedReader reader, char[] buffer, StringBuffer readBuffer) {
	int count = 0;
	int timeoutCount = 0;
	// A read that returns 0 or times out is retried. Only an IOException other than a timeout ends
	// the read at once.
	while (!stopped && count == 0 && timeoutCount < maxRetries) {
		try {
			count = reader.read (buffer, 0, buffer.length);
			logger.finer("Worker read: " + count + " bytes. " + queryKey + " " + getQuery().GetName());
			if (count == 0) {
				timeoutCount++;
				logger.log(Level.FINE, "socket read() returned 0");
			}
		}
		catch (SocketTimeoutException ste) {
			timeoutCount++;
			logger.log(Level.FINE, "socket read timeout (" + timeoutCount + ") for " + queryKey);
		}
		catch (IOException e) {
  	        logger.log(Level.FINE, "IOException: " + queryKey, e);
  	        return 1;
		}
	}
	
	// If the loop ended because of a stop request, count is still 0, so nothing is appended and 2
	// is returned. The outer loop then sees stopped and exits.
	if (timeoutCount >= maxRetries) {
	    logger.log(Level.FINE, "Timeout/IOException: " + queryKey);
	    return 1;
	}

    // A negative count is end of stream. Setting totalBytes to the real size lets getProgress show
    // 100 for the finished page.
    if (count < 0) { // connection closed
      if (bytesRead == 0) {
        return 0; // mark end-of-page
      }
      if (bytesRead != totalBytes) {
        totalBytes = bytesRead;
        gatherer.WorkerReadData ();
      }
      return 0; // mark end-of-page
    }
    readBuffer.append (buffer, 0, count);
    bytesRead += count;

    gatherer.WorkerReadData ();

    //  keep track of number of bytes downloaded:
    gatherer.SetBytes(gatherer.GetBytes() + count);
    return 2; // read more data
  }


  private void configureProxy (HttpClient httpClient, HttpMethod method) {
    int port = Application.GetProxyPort ();
    String proxyHost = Application.GetProxyServer ();
    String user = Application.GetProxyUser ();
    String password = Application.GetProxyPass ();
      
    // A proxy is configured only when it is enabled and the host name is not empty; credentials
    // are sent preemptively only when proxy authentication is on and the user name is not empty.
    if (Application.UseProxy ()) {
        if(proxyHost.length() != 0)
        {
            httpClient.getHostConfiguration ().setProxy (proxyHost, port);
        }
    }
    if (Application.UseProxyAuth ()) {
        if(user.length() != 0)
        {
            final HttpState state = httpClient.getState ();
            method.setDoAuthentication (true);
            state.setAuthenticationPreemptive (true);
            state.setProxyCredentials (null, null, new UsernamePasswordCredentials (user, password));
        }
      }
  }
}
