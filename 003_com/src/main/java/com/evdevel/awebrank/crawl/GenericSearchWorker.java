/*
 * Fetches search-engine result pages for one rank job over HTTP with Commons HttpClient, page by
 * page, and reports the extracted result count and listed URLs to the scheduler. The constructor
 * hands the worker to the scheduler, and run then loops: it builds a GET or POST request, adds
 * headers and a cookie, follows redirects by hand, decodes a gzip or deflate body, reads it in
 * chunks, and parses it once the stream ends. Each engine's abilities are chosen by testing which
 * search-engine interfaces it implements. Cookies are shared between workers through the
 * scheduler's static map, keyed by host plus proxy, for three minutes. A gzip or zlib read failure
 * registers the engine name in RankJob, and later requests to that engine then stop asking for
 * compression.
 */
package com.evdevel.awebrank.crawl;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.ISearchEngine4;
import com.evdevel.awebrank.searchengine.ISearchEngineBan;
import com.evdevel.awebrank.searchengine.ISearchEngineCookie;
import com.evdevel.awebrank.searchengine.ISearchEngineDomain;
import com.evdevel.awebrank.searchengine.ISearchEngineEncoding;
import com.evdevel.awebrank.searchengine.ISearchEngineParser;
import com.evdevel.awebrank.searchengine.ISearchEnginePost;
import com.evdevel.awebrank.searchengine.ISearchEngineResults;
import com.evdevel.awebrank.searchengine.ISearchEngineTitleDescription;
import com.evdevel.awebrank.searchengine.IUserAgent;
import com.evdevel.awebrank.prefs.PerformanceOptionsPanel;
import com.evdevel.project.ProjectUpdateTracker;
import com.evdevel.util.ApplicationLogger;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ProxySettings;
import com.evdevel.util.TextEscaper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.commons.httpclient.CircularRedirectException;
import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.cookie.CookieSpecBase;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * Runs as one scheduled task per rank job. Bans found by status code or page text mark the job
 * completed and pending, and run checks for that after each request and each parsed page.
 */
final class GenericSearchWorker extends AbstractRankTask {

    /**
     * Set on the first page request when the engine supplies no cookie of its own, then reused for
     * later pages. It is the same object stored in the shared map, so invalidating it also expires
     * the entry for other workers.
     */
    private CookieEntry cookieEntry;
    /**
     * Filled lazily by getUserAgent and kept for the life of the worker.
     */
    private String userAgent;
    private static final int BUFFER_SIZE = 30 * 1024;
    /**
     * 3 * 60 * 1000 = 180000 ms; CookieEntry.isExpired compares an entry's age against this.
     */
    private static final int COOKIE_TTL_MS = 3 * 60 * 1000; // 3 minutes
    /**
     * Number of chars asked for on each read call in readChunk.
     */
    private static final int CHAR_BUFFER_SIZE = 4140;
    /**
     * Starts at BUFFER_SIZE; at end of stream readChunk replaces it with the char count of a
     * non-empty page.
     */
    private int bufferLimit = BUFFER_SIZE;
    /**
     * Counts chars, not bytes, appended for the current page; parsePage resets it to 0 after a
     * page parses normally.
     */
    private int bytesRead;
    /**
     * Next-page link taken from the engine by parsePage; buildQueryUrl uses it for every page
     * after the first, and an empty value on the first page triggers checkFirstPageNext.
     */
    private String nextPageUrl;
    private int maxRedirects = 20;
    /**
     * URL of the last request whose body was opened; it is sent as Referer on the next page
     * request.
     */
    private String referer;

    /**
     * Values selected from the Content-Encoding response header and switched on in openReader.
     */
    private static final int ENCODING_NONE = 0;
    private static final int ENCODING_GZIP = 1;
    private static final int ENCODING_DEFLATE = 2;
    /**
     * URLs taken from the previous page, used to spot an engine serving the same page again.
     */
    private HashSet lastUrls;

    /**
     * forceRank is assigned before submitTask so the flag is already set when the worker is handed
     * to the scheduler.
     */
    public GenericSearchWorker(SearchScheduler context, MultiThreadedHttpConnectionManager mgr, int waitSecs, int delay, int timeout, RankJob task,
                            int sequence, boolean isCurrentTitle, boolean forceRank, ProxySettings proxySettings) throws Exception{
        super(context, waitSecs, delay, timeout, task, sequence, isCurrentTitle, proxySettings, mgr);
        AbstractApplication.log(Level.FINE, "New worker: " + rankJob.getEngineName() + ", " + rankJob.getQuery().GetName());

        this.forceRank = forceRank;

        this.context.submitTask(this);
    }

    /**
     * Works as a small state machine: a null url means a new page request must be built and sent,
     * and a non-null url means a response body is open and more chunks are read from it. The loop
     * ends on stop, on a ban, on an error, when parsing reports the job done, or once pageLimit
     * URLs are collected.
     */
    public void run() {
        URL url = null;
        BufferedReader reader = null;
        InputStream reply = null;
        HttpMethod method = null;
        StringBuffer strb = new StringBuffer(BUFFER_SIZE);
        char chars[] = new char[CHAR_BUFFER_SIZE];
        // Counts 500 ms idle sleeps; progress is logged on the 11th, about every 5.5 seconds.
        int secondsCounter = 0;

        // urlsToProcess collects the parsed results of every page, so reaching pageLimit also ends
        // the loop.
        while (! stopRequested && urlsToProcess.size () < pageLimit) {
            Thread.yield ();

            // While forceRank is set, the worker only idles and sends no requests.
            if (forceRank) {
                secondsCounter++;
                if (secondsCounter > 10) {
                    ProjectUpdateTracker.logProgress(null);
                    secondsCounter = 0;
                }
                try{
                    Thread.sleep(500);
                } catch (InterruptedException e) {}
                continue;
            }

            try {
                if (url == null) {
                    // Only the first request of a job that starts at position 0 skips the retry
                    // wait; every other page request waits first.
                    if (! started && defaultPosition == 0)
                        started = true;
                    else
                        waitForRetry ();

                    // Clears the text of the previous page so strb holds only the page about to be
                    // read.
                    strb.setLength (0);

                    ISearchEngine engine = getSearchEngine ();
                    HashMap params = null;

                    if (! (engine instanceof ISearchEnginePost))
                        url = buildQueryUrl ();
                    else {
                        // The URL and the POST parameters are built under the engine's lock, so no
                        // other thread locking the same engine runs between the two calls and the
                        // pair matches one query.
                        synchronized(engine) {
                            url = buildQueryUrl ();
                                params = ((ISearchEnginePost)engine).GetPostParameters();
                        }
                    }

                    // A fresh client is made for each page but shares the worker's connection
                    // manager. Timeouts from the performance options are set on both the manager
                    // and the client parameters.
                    final HttpClient client = new HttpClient(connectionManager);
                    client.getHttpConnectionManager().getParams().setConnectionTimeout(PerformanceOptionsPanel.getConnectionTimeOut());
                    client.getHttpConnectionManager().getParams().setSoTimeout(PerformanceOptionsPanel.getReadTimeOut());
                    client.getParams().setSoTimeout(PerformanceOptionsPanel.getReadTimeOut());
                    client.getParams().setConnectionManagerTimeout(PerformanceOptionsPanel.getConnectionTimeOut());

                    // No POST parameters means a GET. An ISearchEngineDomain engine decides
                    // whether HttpClient follows redirects itself; any other engine lets it follow
                    // them.
                    if (params == null) {
                        method = new GetMethod(url.toString());
                        if (getSearchEngine() instanceof ISearchEngineDomain)
                            method.setFollowRedirects(((ISearchEngineDomain)getSearchEngine()).GetFolowRedirects());
                        else
                            method.setFollowRedirects(true);
                    } else {
                        // The body charset is the engine's encoding, chosen per search key when
                        // the engine implements ISearchEngineEncoding, and every parameter from
                        // the map is added as a form field.
                        PostMethod postMethod = new PostMethod(url.toString());
                        String encoding = null;
                        if(engine instanceof ISearchEngineEncoding )
                            encoding = ((ISearchEngineEncoding )engine).GetEncoding (getSearchKey());
                        else
                            encoding = engine.GetEncoding ();
                        postMethod.getParams().setParameter("http.protocol.content-charset", encoding);
                        Set ents = params.entrySet ();
                        for (Iterator it = ents.iterator (); it.hasNext ();) {
                            Map.Entry ent = (Map.Entry) it.next ();
                            postMethod.addParameter ((String) ent.getKey (), (String) ent.getValue ());
                        }
                        method = postMethod;

                    }

                    // The first page of a worker sends its own URL as Referer; later pages send
                    // the previous page's URL.
                    if(referer != null){
                        method.setRequestHeader (new Header("Referer", referer));
                    } else {
                        method.setRequestHeader (new Header("Referer", url.toString()));
                    }

                    // Compression is asked for only until a gzip or zlib read error has registered
                    // this engine name in readChunk.
                    if (! RankJob.isKeyRegistered (getSearchEngine ().GetName ()))
                        method.setRequestHeader (new Header("Accept-Encoding", "gzip,deflate"));


                    method.setRequestHeader (new Header("Accept-Charset", engine.GetEncoding ()));
                    method.setRequestHeader (new Header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8"));
                    method.setRequestHeader (new Header("Keep-Alive", "300"));
                    Header agent = new Header("User-Agent", getUserAgent());
                    method.setRequestHeader (agent);
                    // The retry handler retries this.sequence times and never resends a request
                    // that was already sent.
                    method.getParams().setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler(this.sequence, false));

                    if (proxySettings != null){
                        proxySettings.authenticate(client, method);
                    }

                    int responseCode = -1;

                    // An engine that implements ISearchEngineCookie supplies a raw Cookie header.
                    // Otherwise a cookie is fetched from the engine's home page once per worker
                    // and put into the client state.
                    if (getSearchEngine () instanceof ISearchEngineCookie)
                        method.setRequestHeader ("Cookie", ((ISearchEngineCookie) getSearchEngine ()).GetCookie (getSearchKey()));
                    else {
                        if (cookieEntry == null) 
                            cookieEntry = fetchCookie (url, proxySettings);
                        
                        if (cookieEntry != null && cookieEntry.cookie != null)
                            client.getState ().addCookie (cookieEntry.cookie);
                    }
                    
                    client.getParams().setBooleanParameter("http.protocol.allow-circular-redirects", true);
                    responseCode = client.executeMethod(method);
                    // A ban status marks the job completed, and the rankJob.isCompleted check
                    // below then stops the worker.
                    checkBanByCode(responseCode);

                    // handle redirect
                    int redirects = 0;
                    String location = null;
                    while(responseCode == 301 || responseCode == 302 || responseCode == 303 || responseCode == 307){
                        Header locationHeader = method.getResponseHeader("location");
                        if (locationHeader == null) {
                            break;
                        }
                        location = locationHeader.getValue();
                        if (location == null) {
                            break;
                        }

                        // make a relative location absolute
                        if(location.startsWith("/")){
                            location = url.getProtocol() + "://" + url.getHost() + location;
                        }

                        String encoding = null;
                        if(engine instanceof ISearchEngineEncoding) {
                            encoding = ((ISearchEngineEncoding)engine).GetEncoding(getSearchKey());
                        } else {
                            encoding = engine.GetEncoding();
                        }

                        // The location is escaped in the engine's charset before it becomes the
                        // new request URL.
                        String encodedLocation = TextEscaper.encodeUrl(location, encoding);
                        // The previous response's connection goes back to the manager before
                        // method is replaced.
                        method.releaseConnection();
                        method = new GetMethod(encodedLocation);

                        if (! RankJob.isKeyRegistered (getSearchEngine ().GetName ())) {
                            method.setRequestHeader (new Header("accept-encoding", "gzip,deflate"));
                        }

                        method.setRequestHeader (new Header("Accept-Charset", engine.GetEncoding ()));
                        method.setRequestHeader (agent);
                        method.getParams().setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler(this.sequence, false));
                        if (proxySettings != null){
                            proxySettings.authenticate(client, method);
                        }
                        client.getParams().setBooleanParameter("http.protocol.allow-circular-redirects", true);
                        responseCode = client.executeMethod(method);
                        checkBanByCode(responseCode);
                        if(redirects ++ > this.maxRedirects) {
                            break;
                        }
                    }

                    if (responseCode == -1) {
                        break;
                    }

                    // On a ban the shared cookie is invalidated, so the next fetchCookie for the
                    // same host and proxy requests a new one. The status code is recorded and the
                    // worker ends.
                    if (rankJob.isCompleted ()) {
                        if (this.cookieEntry != null)
                            cookieEntry.invalidate ();
                        rankJob.setResponseCode (responseCode);
                        Application.log(Level.INFO, "The request [" + url.toString() + "] has failed because of search engine ban." + (proxySettings != null && proxySettings.getUsername() != null ? " Proxy " + proxySettings.getUsername() : ""));
                        break;
                    }

                    if (stopRequested)
                        break;

                    // Kept so the next page request sends this page's URL as Referer.
                    referer = url.toExternalForm();

                    // Values other than gzip or deflate leave ENCODING_NONE, and the body is read
                    // as is.
                    Header cenc = method.getResponseHeader ("Content-Encoding");
                    int encType = ENCODING_NONE;
                    
                    if (cenc != null && cenc.getValue ().equalsIgnoreCase ("gzip")) 
                        encType = ENCODING_GZIP;
                    
                    if (cenc != null && cenc.getValue ().equalsIgnoreCase ("deflate")) 
                        encType = ENCODING_DEFLATE;
                    

                    
                    // openReader closes the reader of any previous page before it wraps the new
                    // body stream.
                    reader = openReader (reader, method, encType);
                    if (reader == null) {
                        AbstractApplication.log(Level.INFO, "Error creating stream.");
                        break;
                    }

                    responseCode = method.getStatusCode();

                    // After a successful response url is not null, so the next pass goes straight
                    // to readChunk.
                    if (responseCode < 400) {
                        continue;
                    }

                    // 407 means the proxy rejected the credentials, and the scheduler is told to
                    // drop that proxy; any other error status is logged. In both cases the code is
                    // stored on the job and the worker stops.
                    if (responseCode == 407) {
                        context.removeProxy(proxySettings);
                    } else
                        AbstractApplication.log(Level.INFO, LocalizedStrings.format (messages, "resp", Integer.valueOf (responseCode), getSearchKey(), url.toString()));

                    rankJob.setResponseCode(responseCode);
                    break;
                }

                // readChunk returns 0 at end of body, 1 on failure or too many empty reads, and 2
                // after appending text.
                int readstatus = readChunk (reader, chars, strb);
                if (readstatus == 0) {
                    closeReader (reader);

                    // Only the first page is asked for the total result count. Any exception,
                    // including an engine that does not implement ISearchEngineResults and so
                    // fails the cast, stores "0".
                    if (defaultPosition == 0) {
                        try {
                            ISearchEngineResults eng = (ISearchEngineResults) getSearchEngine ();

                            if(eng instanceof ISearchEngine4)
                                this.valueText = ((ISearchEngine4)eng).ExtractResultsFromPage1 (strb.toString (), getSearchKey ());
                            else 
                                this.valueText = eng.ExtractResultsFromPage (strb.toString (), getSearchKey ());                                
                             
                            
                        } catch (Exception pe) {
                            this.valueText = "0";
                        }
                    }

                    // A ban can also show only in the page text; this check marks the job
                    // completed, just as the status code check does.
                    checkBanByBody(strb.toString());

                    if (rankJob.isCompleted ()) {
                        if (this.cookieEntry != null)
                            cookieEntry.invalidate ();
                        Application.log(Level.INFO, "The request [" + url.toString() + "] has failed because of search engine ban." + (proxySettings != null && proxySettings.getUsername() != null ? " Proxy " + proxySettings.getUsername() : ""));
                        break;
                    }

                    // false means another page is needed: url is cleared, so the next pass waits,
                    // builds the next page URL and sends a new request. true means the job
                    // finished or was aborted, and the loop ends.
                    if (! parsePage (strb.toString ())) {
                        url = null;
                        if (method != null)
                            method.releaseConnection ();

                        continue;
                    } else {
                        // The running flag is set only when the search counts as complete or the
                        // URL limit was reached, and an aborted job keeps its state.
                        if (! rankJob.isAborted()) {
                            if (started || urlsToProcess.size() >= pageLimit)
                                rankJob.setRunning (true);
                            else
                                rankJob.setRunning (false);
                        }

                        break;
                    }
                }

                // 1 ends the worker; 2 means text was appended, so the loop reads again.
                if (readstatus == 1)
                    break;
                else 
                    continue; // readstatus == 2
            } catch (MalformedURLException e) {
                AbstractApplication.log(Level.INFO, LocalizedStrings.format (messages, "malq", getSearchKey(), url != null ? url.toString () : ""), e);
                rankJob.setErrorMessage (e.getMessage());
                break;
            } catch (UnsupportedEncodingException e) {
                // The log records the charset the engine asked for, so the unsupported name can be
                // seen.
                ISearchEngine eng = getSearchEngine ();
                String enc = null;
                if(eng instanceof ISearchEngineEncoding)
                    enc = ((ISearchEngineEncoding)eng).GetEncoding(getSearchKey());
                else 
                    enc = eng.GetEncoding();
                rankJob.setErrorMessage (e.getMessage());
                ApplicationLogger.log(Level.INFO, "uenc", enc, e);
                break;
            } catch (IOException e) {
                String error = LocalizedStrings.format (messages, "conex", getSearchKey(), url != null ? url.toString () : "");
                rankJob.setErrorMessage (e.getMessage());
                AbstractApplication.log(Level.INFO, error, e);
                break;
            } catch (Exception e) {
                rankJob.setErrorMessage (e.getMessage());
                AbstractApplication.log(Level.INFO, "Unknown Exception while gathering data from: " + getSearchKey() + " - " + (url != null ? url.toString () : ""), e);
                break;
            }
        }

        // Runs on every way out of the loop, so the last reader is closed and its connection
        // released.
        closeReader (reader);

        if (method != null)
            method.releaseConnection ();

        // A stopped worker reports nothing. Otherwise rankings are collected when results exist,
        // and the scheduler is told the worker finished, with results possibly null.
        if (! stopRequested) {
            if (this.results != null)
                collectRankings ();

            context.onWorkerFinished (this, results);
        }
    }

    /**
     * Engines that implement IUserAgent choose the agent by engine name; others get the default
     * from TextEscaper.
     */
    private String getUserAgent() {
        ISearchEngine engine = getSearchEngine ();

        if (this.userAgent == null) {
            if (engine instanceof IUserAgent)
                this.userAgent = ((IUserAgent)engine).GetUserAgent(this.rankJob.getEngineName());
            else
                this.userAgent = TextEscaper.defaultUserAgent();
        }

        return this.userAgent;
    }

    /**
     * markCompleted is what run tests for after each request; markPending is set alongside it.
     */
    private void checkBanByCode (int code) {
        ISearchEngine eng = getSearchEngine ();
        if (eng instanceof ISearchEngineBan && ((ISearchEngineBan)eng).IsBanned (code)) {
            rankJob.markCompleted ();
            rankJob.markPending ();
        }
    }

    /**
     * Same marking as checkBanByCode, but tested against the whole page text.
     */
    private void checkBanByBody (String text) {
        ISearchEngine eng = getSearchEngine ();
        if (eng instanceof ISearchEngineBan && ((ISearchEngineBan)eng).IsBanned (text)) {
            rankJob.markCompleted ();
            rankJob.markPending ();
        }
    }

    /**
     * The key is the host, plus the proxy's string form when a proxy is used, so each proxy gets
     * its own cookie. A cached entry that is null or not expired is returned without a request. On
     * failure the method returns the expired cached entry if there was one, otherwise null.
     */
    private CookieEntry fetchCookie (URL url, ProxySettings proxySettings) {
        CookieEntry result = null;
        Cookie cookie = null;
        String key = url.getHost ();
        if (proxySettings != null)
            key = key + proxySettings.toString();
        
        if (SearchScheduler.getSharedMap ().containsKey (key)) {
            result = (CookieEntry)SearchScheduler.getSharedMap ().get (key);
            if (result == null || ! result.isExpired ())
                return result;
        }

        HttpMethod method = null;

        try {
            HttpClient client = new HttpClient (connectionManager);
            client.getHttpConnectionManager().getParams().setConnectionTimeout(PerformanceOptionsPanel.getConnectionTimeOut());
            client.getHttpConnectionManager().getParams().setSoTimeout(PerformanceOptionsPanel.getReadTimeOut());
            client.getParams().setSoTimeout(PerformanceOptionsPanel.getReadTimeOut());
            client.getParams().setConnectionManagerTimeout(PerformanceOptionsPanel.getConnectionTimeOut());

            // The home page comes from the engine's own domain when it gives one; otherwise it is
            // the protocol and host of the query URL.
            String domain = null;
            if(getSearchEngine() instanceof ISearchEngineDomain && ((ISearchEngineDomain)getSearchEngine()).GetSearchEngineDomain() != null){
                domain =  url.getProtocol () + "://" + ((ISearchEngineDomain)getSearchEngine()).GetSearchEngineDomain();
            } else {
                domain = url.getProtocol () + "://" + url.getHost ();
            }
            method = new GetMethod (domain);
            method.setFollowRedirects (true);
            method.getParams ().setCookiePolicy (CookiePolicy.BROWSER_COMPATIBILITY);
            method.setRequestHeader (new Header("Accept-Encoding", "gzip,deflate"));
            method.setRequestHeader (new Header("User-Agent", getUserAgent()));
            method.getParams().setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler(this.sequence, false));

            if (proxySettings != null)
                proxySettings.authenticate(client, method);

            client.getParams().setBooleanParameter("http.protocol.allow-circular-redirects", true);
            // A circular redirect is only logged, and any cookies already gathered in the client
            // state are still read.
            try {
                client.executeMethod (method);
            } catch (CircularRedirectException e) {
                AbstractApplication.log(Level.FINE, "Circular redirect for " + domain, e);
            }

            method.releaseConnection ();

            Cookie[] cookies = client.getState ().getCookies ();

            if (cookies == null || cookies.length == 0) {
                cookie = null;
            } else {
                // With several cookies, the complete Cookie header value is written into the first
                // cookie's value, so one Cookie object carries all of them; for two cookies, the
                // first one's value becomes the combined header text of both.
                if (cookies.length > 1) {
                    // Format all cookies in Cookie header
                    CookieSpecBase cookieSpec = new CookieSpecBase ();
                    Header sent = cookieSpec.formatCookieHeader (cookies);
                    cookies[0].setValue (sent.getValue ());
                    cookie = cookies[0];
                } else
                    cookie = cookies[0];
            }

            // An entry is stored even when no cookie was set, so later workers reuse the empty
            // result until it expires.
            result = new CookieEntry (System.currentTimeMillis (), cookie);
            SearchScheduler.getSharedMap ().put (key, result);
        } catch (Exception e) {
            AbstractApplication.log(Level.INFO, "Error getting cookie for " + url.getHost(), e);
        } finally {
            if (method != null)
                method.releaseConnection ();
        }

        return result;
    }

    /**
     * The first page is always built by the engine at position 0. Later pages use the parsed next
     * link, or ask the engine for the current position when there is none.
     */
    private URL buildQueryUrl () throws Exception {
        if (defaultPosition != 0 && nextPageUrl != null)
            return new URL(nextPageUrl);

        ISearchEngine engine = getSearchEngine ();
        if(engine instanceof ISearchEngine4) {
            return ((ISearchEngine4)engine).GetQueryURL1(getQuery (), defaultPosition, getSearchKey ());
        } else {
            return engine.GetQueryURL (getQuery (), defaultPosition, getSearchKey ());
        }
    }

    /**
     * Pairs a cookie with its fetch time in milliseconds; -1 marks an entry forced to expire.
     */
    static class CookieEntry {
        private long timestamp;
        private Cookie cookie;

        public CookieEntry(long timestamp, Cookie cookie) {
            this.cookie = cookie;
            this.timestamp = timestamp;
        }

        public boolean isExpired () {
            if (this.timestamp == -1)
                return true;

            // An entry fetched at time t counts as expired from t + 180001 ms on.
            return System.currentTimeMillis () - this.timestamp > COOKIE_TTL_MS;
        }

        public void invalidate () {
            this.timestamp = -1;
        }
    }

    /**
     * Returns null when there is no method or no body stream. The charset comes from the engine,
     * per search key for ISearchEngineEncoding. GZIPInputStream reads the gzip header when it is
     * built, so a bad header fails here with an IOException that run catches.
     */
    private BufferedReader openReader (BufferedReader reader, HttpMethod method, int encType)
        throws IOException {
        if (reader != null) {
            try {
                reader.close ();
            } catch (IOException e) {
            }
        }

        if (method == null)
            return null;

        InputStream input = null;

        switch(encType) {
         
        default:
            input = method.getResponseBodyAsStream();
            break;
        case ENCODING_GZIP:
            input = new GZIPInputStream(method.getResponseBodyAsStream());
            break;
        case ENCODING_DEFLATE:
            // Inflater(true) expects raw deflate data with no zlib header or checksum.
            input = new BufferedInputStream(new InflaterInputStream(method.getResponseBodyAsStream(), new Inflater(true)));
            break;
        }

        if (input == null)
            return null;

        InputStreamReader inputReader = null;
        ISearchEngine eng = getSearchEngine ();
        String enc = null;
        if(eng instanceof ISearchEngineEncoding)
            enc = ((ISearchEngineEncoding)eng).GetEncoding(getSearchKey());
        else 
            enc = eng.GetEncoding();
        inputReader = new InputStreamReader(input, enc);
        return new BufferedReader(inputReader, BUFFER_SIZE);
    }

    /**
     * Returns true when the job should stop fetching: stop requested, last page, search complete,
     * or a parse failure that aborts the job. Returns false when another page should be fetched.
     * This page's URLs are appended to urlsToProcess, a repeat of the previous page is dropped,
     * and the list is cut to pageLimit before processUrls runs.
     */
    private boolean parsePage (String page) throws IOException {
        if (stopRequested)
            return true;
        boolean finished = false;
        try {
            ISearchEngineParser engine = (ISearchEngineParser) getSearchEngine ();
            // Entries from index prevCount on belong to the page being parsed.
            int prevCount = urlsToProcess.size();
            if(engine instanceof ISearchEngineTitleDescription){
                ((ISearchEngineTitleDescription)engine).GetURLsTitleDescriptionFromPage (
                                                                                         page, urlsToProcess, getSearchKey (), context.isTitleFromSEs());
            } else if(engine  instanceof ISearchEngine4) {
                ((ISearchEngine4)engine).GetURLsFromPage1(page, urlsToProcess, getSearchKey());
            } else {
                engine.GetURLsFromPage(page, urlsToProcess, getSearchKey());
            }

            if(engine  instanceof ISearchEngine4) {
                nextPageUrl = ((ISearchEngine4)engine).GetNext1(page, getSearchKey());
            } else {
                
                nextPageUrl = engine.GetNext(page, getSearchKey());
            }

            boolean hasNewContent = false;
            HashSet newUrls = new HashSet();
            int stop = urlsToProcess.size ();
            // Each entry is either a String[] whose first element is the URL or a plain String.
            for (int i = prevCount; i < stop; i ++) {
                Object obj = urlsToProcess.get(i);
                String url = null;
                if (obj instanceof String[])
                    url = ((String[])obj)[0];
                else 
                    url = (String) obj;
                // One URL not seen on the previous page is enough for the page to count as new. A
                // page that yields no URLs leaves hasNewContent false.
                if (this.lastUrls == null || ! this.lastUrls.contains(url))
                    hasNewContent = true;
                newUrls.add(url);
            }
            this.lastUrls = newUrls;

            int size = urlsToProcess.size () - prevCount;
            // All of this page's entries are removed at the same index, because each removal
            // shifts the rest down; with prevCount 10 and size 10, index 10 is removed ten times.
            if ( !  hasNewContent && size > 0) {
                // new URLs are the same as the previously parsed ones
                for (int i = 0; i < size; i ++) {
                    urlsToProcess.remove (prevCount);
                }
                size = 0;
            } 

            checkFirstPageNext ();
            // The engine decides the last page from the total count, the next link and whether
            // this page was new.
            boolean lastPage = engine.IsLastPage (urlsToProcess.size (), nextPageUrl, getSearchKey(), hasNewContent);

            // For example, with pageLimit 100 and 105 entries, the last 5 are removed and this
            // page's count drops by 5.
            int toRemove = urlsToProcess.size () - pageLimit;
            if(toRemove > 0){
                for (int i = 0; i < toRemove; i ++) {
                    urlsToProcess.remove (urlsToProcess.size ()-1);
                }
                size-= toRemove;
            }
            // count is the number of entries this page added after de-duplication and trimming.
            this.count = size;

            processUrls ();
            started = isSearchComplete ();

            if (! stopRequested)
                context.onWorkerProgress (this, urlsToProcess.size ());

            if (lastPage || started)
                finished = true;

        } catch (ParseException e) {
            throw new IOException (e.getMessage());
        } catch (Exception e) {
            ApplicationLogger.log(Level.INFO, "parsex", getSearchKey(), e);
            saveParseFailure (page);
            rankJob.markAborted ();
            return true;
        }

        // Reached only after a normal parse, moving the position to the next page and resetting
        // the char count for it.
        defaultPosition ++;
        bytesRead = 0;

        return finished;

    }

    /**
     * Only for the first page: a next link that is present but empty while the result count reads
     * as at least 20000 is treated as a parse failure. The exception goes to parsePage's generic
     * catch, which saves the page and aborts the job. For example, "35000" throws, while "1500", a
     * null or non-empty link, or text such as "about 35,000" return quietly.
     */
    private void checkFirstPageNext () throws Exception {
        if (defaultPosition > 0)
            return;

        if (nextPageUrl == null)
            return;

        if(nextPageUrl.length () > 0)
            return;
        
        long recordKey = -1;
        try {
            recordKey = Long.parseLong (this.valueText);
        } catch(NumberFormatException e) {
            // engine doesn't report the total number of results
            return;
        }
        if(recordKey < 20000) {
            return;
        }

        Exception ex = new Exception("No next on first page for " + getSearchKey () + " and " + getQuery ().GetName ());
        throw ex;
    }

    /**
     * Writes the page into the application folder under a name made of the engine name, the
     * formatted date and a fixed suffix. FileWriter uses the platform default charset, and a
     * failed write is ignored.
     */
    private void saveParseFailure (String page) {
        String engine = this.rankJob.getEngineName();
        String date = Application.GetDateFormatter().format(new Date());
        File file = new File(Application.GetApplicationFolder(), engine
                             + "_" + date + "_"
                             + "ParseExceptionPage.html");
        Writer writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(file));
            writer.write(page);
        } catch (IOException ioe) {

        } finally {
            try {
                if (writer != null)
                    writer.close();
            } catch (IOException ioe) {
            }
        }
    }

    /**
     * Sleeps in time intervals.
     */
    private void waitWhileForceRank()  {
        // Blocks the reading thread while forceRank is set, logging progress once a second.
        while(forceRank) {
            try {
                Thread.sleep(1000);
                ProjectUpdateTracker.logProgress(null);
            } catch (InterruptedException ie) {
            }
        }
    }

    /**
     * Keeps reading until text arrives, the stream ends, a stop is requested, or the number of
     * empty reads and timeouts reaches sequence; with sequence 3, three timeouts in a row return
     * 1. If a stop is requested before any text arrives, size stays 0, nothing is appended and 2
     * is returned, and run's loop condition then ends the worker.
     */
    private int readChunk (BufferedReader reader, char chars[], StringBuffer strb) {
        int size = 0;
        int sleeptime = 0;

        while (! stopRequested && size == 0 && sleeptime < sequence) {

            try {
                size = reader.read(chars, 0, chars.length);
                AbstractApplication.log(Level.FINER, "Worker read: " + size + " bytes. " + getSearchKey() + " " + getQuery().GetName());

                if (size == 0) {
                    waitWhileForceRank();
                    sleeptime++;
                    AbstractApplication.log(Level.FINE, "socket read() returned 0");
                }
            } catch (SocketTimeoutException e) {
                // if socket read times out  we just continue
                waitWhileForceRank();
                sleeptime ++;
                AbstractApplication.log(Level.FINE, "socket read timeout ("  + sleeptime + ") for " + getSearchKey ());
            } catch (IOException e) {
                // A gzip or zlib error registers the engine name, so later requests in run stop
                // sending Accept-Encoding.
                if (e.getMessage().toLowerCase().indexOf("gzip") != -1
                    || e.getMessage().toLowerCase().indexOf("zlib") != -1) {
                    RankJob.registerKey (getSearchEngine ().GetName ());
                }

                AbstractApplication.log(Level.FINE, "IOException: " + getSearchKey (), e);
                return 1;
            }
        }

        if (sleeptime >= sequence) {
            AbstractApplication.log(Level.FINE, "Timeout/IOException: " + getSearchKey ());
            return 1;
        }

        // read returned -1: end of the body. An empty body returns 0 at once; otherwise
        // bufferLimit takes this page's char count and 0 is returned as well.
        if (size < 0) {
            if (bytesRead == 0) 
                return 0;

            if (bytesRead != bufferLimit) 
                bufferLimit = bytesRead;

            return 0;
            }

        strb.append(chars, 0, size);
        bytesRead += size;

        // The chars read are added to the scheduler's pause limit.
        context.setPauseLimit (size + context.getPauseLimit ());
        return 2;
    }

    /**
     * Close errors are ignored, since the reader is not used again.
     */
    private void closeReader (BufferedReader reader) {
        try {
            if (reader != null)
                reader.close ();
        } catch (IOException e) {
        }
    }
}
