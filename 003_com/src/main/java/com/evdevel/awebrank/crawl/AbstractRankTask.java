/*
 * Turns one search engine's result URLs into rank records for a project's pages. processUrls walks
 * urlsToProcess from urlIndex and resolves each URL in one of two ways: to a known URL id through
 * the scheduler context, or to project pages by domain and path matching. It adds a RankData for
 * each hit and records the matched page ids in processedPageIds. isSearchComplete reads those ids
 * to decide whether to stop, and collectRankings appends records for pages never matched. Title
 * text comes from stored URLs, from page fetches cached in static maps shared under one lock, or
 * from the result entry itself.
 */
package com.evdevel.awebrank.crawl;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.db.FoundURL;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.ISearchEngine3;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.project.ProjectUpdateTracker;
import com.evdevel.resultset.DoubleHashtableResultSet;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.ProxySettings;
import com.evdevel.util.TextEscaper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;

public abstract class AbstractRankTask implements RankTask, Runnable {

    protected MultiThreadedHttpConnectionManager connectionManager;
    protected ProxySettings proxySettings;
    protected final ResourceBundle messages =  Application.getResourceBundle();

    protected final SearchScheduler context;
    protected final RankJob rankJob;
    protected final int minDelay;
    protected final int maxDelay;

    protected int sequence = 0;
    /**
     * Index into urlsToProcess of the next entry to handle; processUrls never resets it, so a
     * later call continues after the entries already handled.
     */
    protected int urlIndex;
    protected int count;
    /**
     * defaultPosition is the rank position used when the engine offers no page options; see
     * getRankPosition.
     */
    protected int defaultPosition, pageLimit;

    protected Random random;
    protected ArrayList results;
    protected final ArrayList urlList;
    /**
     * Entries are either a URL String or a String[] of url, title, description; processUrls and
     * buildSeTitleInfo accept both forms.
     */
    protected ArrayList urlsToProcess;
    /**
     * Ids of project pages already matched by a result; isSearchComplete and collectRankings treat
     * these pages as done.
     */
    protected IntHashSet processedPageIds = new IntHashSet();
    protected boolean forceRank, stopRequested, titleEnabled, started;

    protected String valueText;


    public AbstractRankTask(SearchScheduler context,
            int pageLimit, int maxDelay, int minDelay,
            RankJob rankJob, int index, boolean titleEnabled,
            ProxySettings proxySettings,
            MultiThreadedHttpConnectionManager connectionManager) throws Exception{

        this.connectionManager = connectionManager;
        this.context = context;
        this.proxySettings = proxySettings;

        this.rankJob = rankJob;
        // A missing job is rejected at once because getQuery, getSearchEngine and getSearchKey all
        // dereference it.
        if (this.rankJob == null){
            throw new Exception();
        }

        this.pageLimit = pageLimit;
        this.minDelay = minDelay;
        this.maxDelay = maxDelay;
        random = new Random(System.currentTimeMillis());
        // sequence is one-based: the task at index 0 gets 1.
        this.sequence = index+1;
        this.urlList = new ArrayList<>();
        this.urlsToProcess = new ArrayList<>();

        this.titleEnabled = titleEnabled;
    }


    public RankCheckBase getRankJob(){
        return rankJob;
    }

    public ArrayList getUrlList() {
        return urlList;
    }

    public long getNumericValue(){
        long lValue = 0;
        try{
            // Long.parseLong throws on null or non-numeric text, and the catch then leaves 0, so
            // "12a" or an unset value gives 0.
            lValue = Long.parseLong(valueText);
        }
        catch(Exception ex){
        }
        return lValue;
    }

    public ISearchEngine getSearchEngine() {
        return rankJob.getSearchEngine();
    }


    public String getSearchKey() {
        return  rankJob.getEngineName();
    }

    public Query getQuery(){
        return rankJob.getQuery();
    }

    public void setForceRank(boolean value){
        this.forceRank = value;
    }

    public void requestStop(){
        stopRequested = true;
    }


    public int getCount(){
        return count;
    }


    protected void collectRankings() {
        // Does nothing until processUrls has created results, so the unmatched pages are added to
        // that same list.
        if (results == null){
            return;
        }
        ArrayList resultsFinalAdd = null;
        Collection oColl = context.getUrlCollection();
        Iterator oIter = oColl.iterator();
        while(oIter.hasNext()) {
            DomainValue oUrlValue = (DomainValue) oIter.next();
            Collection oPages = oUrlValue.GetPages();
            // hasEmpty and hasSlash are reset per domain. An empty page and "/" both mean the
            // domain root, so only the first of the two met in a domain's page list is added.
            boolean hasEmpty = false, hasSlash = false;
            if (oPages != null) {
                Iterator oIter2 = oPages.iterator();
                DomainPage oUrl;
                while (oIter2.hasNext()) {
                    oUrl = (DomainPage) oIter2.next();
                    if (!processedPageIds.contains(oUrl.GetId())) {
                        if (oUrl.GetPage().length() == 0) {
                            if (hasSlash) {
                                continue;
                            }
                            hasEmpty = true;
                        }
                        else if (oUrl.GetPage().equals("/")) {
                            if (hasEmpty) {
                                continue;
                            }
                            hasSlash = true;
                        }
                        String sOneOfAllUGDs = oUrl.toURL();
                        // A known URL keeps its id; otherwise GUID is -1 and the pages matching
                        // the URL by domain and path are attached instead.
                        FoundURL furl = context.getURL(sOneOfAllUGDs);
                        int GUID = furl == null ? -1 : furl.GetID();
                        ArrayList ugds = null;
                        if (GUID < 0) {
                            ugds = findMatchingPages(sOneOfAllUGDs, context.getUrlCollection(), context.getResultSet(), context.getKeywordSet());
                        }
                        TitleDescription td = buildTitleInfo(furl, sOneOfAllUGDs);
                        // buildTitleInfo returns null only when titles from URLs are off, so in
                        // that case a known page is skipped while an unknown one is still added.
                        if (td == null && GUID >= 0) {
                            continue;
                        }
                        if (resultsFinalAdd == null) {
                            resultsFinalAdd = new ArrayList();
                        }

                        RankData rd = new RankData(sOneOfAllUGDs, true, GUID, ugds);
                        resultsFinalAdd.add(rd);

                        // Title data is not applied once the scheduler has stopped.
                        if (td != null && !context.isStopped()) {
                            rd.SetWebisteTitleDescription(td.title, td.titleId, td.description, td.descriptionId);
                        }
                    }
                }
            }
        }
        if (resultsFinalAdd != null) {
            results.addAll(resultsFinalAdd);
        }
    }


    protected void waitForRetry(){
        // No pacing at all unless the scheduler is set to be nice to search engines.
        if (!SearchScheduler.isNiceToSEs()){
            return;
        }
        long beginAt = System.currentTimeMillis();
        int sleepFor = 0;

        if (minDelay != 0 || maxDelay != 0){
            // Delays here are in seconds; with minDelay and maxDelay both 3 the drawn delay is
            // exactly 3 seconds, and with both 0 no delay is drawn.
            sleepFor = randomBetween(maxDelay, minDelay);
        }

        int engineSleep = 0;

        // Every search on an engine with sleep-on-search is counted, even when no sleep is due;
        // the due minutes are read before this search is counted.
        if (context.isSleepOnSearchEnabled(rankJob.getEngineName())){
            engineSleep = context.getSleepMinutesDue(rankJob.getEngineName());
            context.countSearch(rankJob.getEngineName());
        }

        // both are zero
        if (sleepFor == 0 && engineSleep == 0){
            return;
        }

        // An engine sleep in minutes replaces the random delay in seconds: engineSleep 2 waits
        // until beginAt plus 120000 ms, while sleepFor 5 with no engine sleep waits 5000 ms.
        long endWaiting = beginAt + ((engineSleep == 0) ? sleepFor * 1000 : engineSleep * 60 * 1000);

        // The context is told of the sleep here and of the wake after the loop.
        context.onWorkerSleep(this);

        int logCounter = 0;
        // Sleeps in 200 ms steps so requestStop ends the wait within about one step; every 10
        // steps, about 2 seconds, progress is logged. An interrupt is swallowed and the loop keeps
        // waiting until endWaiting.
        while(System.currentTimeMillis() < endWaiting){
            try {
                if (!stopRequested) {
                    Thread.sleep(200);
                    logCounter++;
                    if (logCounter == 10){
                        ProjectUpdateTracker.logProgress(null);
                        logCounter = 0;
                    }
                }
                else{
                    break;
                }
            }
            catch (InterruptedException ex) {
            }
        }
        // The engine's search count restarts only after an engine sleep was taken, also when a
        // stop cut the wait short.
        if (engineSleep != 0){
            context.resetSearchCount(rankJob.getEngineName());
        }
        context.onWorkerWake(this);
    }


    protected boolean isSearchComplete(){
        // Before any result has been processed the search is never complete.
        if (results == null){
            return false;
        }

        Collection oColl = context.getUrlCollection();

        // allStopIfMatches turns false while a stop-if-found page is still unmatched;
        // matchesWithStop records that at least one such page exists; found records that some page
        // of either kind is still unmatched.
        boolean allStopIfMatches = true, matchesWithStop = false, found = false;

        Iterator oIter = oColl.iterator();
        while(oIter.hasNext()) {
            DomainValue dv = (DomainValue) oIter.next();
            Collection oPages = dv.GetPages();
            if (oPages != null) {
                Iterator oIter2 = oPages.iterator();
                while (oIter2.hasNext()) {
                    DomainPage url = (DomainPage) oIter2.next();
                    if (!processedPageIds.contains(url.GetId())) {
                        found = true;
                        if(url.GetStopIfFound()){
                            allStopIfMatches = false;
                            matchesWithStop = true;
                        }
                    }
                    else{
                        if(url.GetStopIfFound()){
                            matchesWithStop = true;
                        }
                    }
                }
            }
        }

        // every page marked "stop if found" has already been matched
        if(allStopIfMatches && matchesWithStop){
            return true;
        }

        if (found){
            return false;
        }
        // With no page left unmatched, the search ends only in resume mode; otherwise it goes on.
        if (context.isResumeMode()){
            return true;
        }
        // nothing stops the crawler

        return false;
    }

    protected void processUrls(){
        if (results == null){
            // Created lazily, so collectRankings and isSearchComplete can tell whether processing
            // has begun.
            results = new ArrayList();
        }
        TitleDescription td;
        // The size is read once; entries added during this call are handled by the next call,
        // which resumes at urlIndex.
        int remaining = urlsToProcess.size();
        for(;urlIndex < remaining;){
            Object pair = urlsToProcess.get(urlIndex);
            td = null;
            String sUrl;
            if (pair instanceof String[]){
                sUrl = ((String[])pair)[0];
            }
            else{
                 sUrl = (String) pair;
            }

            // The decoded URL is the one recorded in urlList, looked up and stored in the
            // RankData.
            sUrl = TextEscaper.decodeUrl(sUrl);
            urlList.add(sUrl);

            FoundURL furl = context.getURL(sUrl);

            int GUID = furl == null ? -1 : furl.GetID();   // GUID - guid from Url=>Page from collection
            // A known URL marks every project page id the context links to that URL as processed.
            if(GUID >= 0){
                RankData rd = new RankData(sUrl, getRankPosition(), urlIndex, GUID);
                applyTitleInfo(rd, pair, furl, sUrl);
                results.add(rd);                
                IntHashSet uids = context.getProjectURLs(GUID);
                if(uids != null){
                    processedPageIds.addAll(uids.getKeys());
                }
            }
            else{
                RankData rd = null;
                // Unknown URLs are matched against every domain in the collection; a URL matching
                // no page is still recorded in urlList but yields no RankData.
                ArrayList ugds = findMatchingPages(sUrl, context.getUrlCollection(), context.getResultSet(), context.getKeywordSet());
                if (ugds != null && ugds.size() > 0){
                    rd = new RankData(sUrl, getRankPosition(), urlIndex, GUID, ugds);
                    applyTitleInfo(rd, pair, furl, sUrl);
                    results.add(rd);
                    Iterator oIter = ugds.iterator();
                    DomainPage oUrl;
                    while (oIter.hasNext()) {
                        oUrl = (DomainPage) oIter.next();
                        processedPageIds.add(oUrl.GetId());
                    }

                }
            }
            // urlIndex advances for every entry, matched or not, so it is also the zero-based
            // result index stored in each RankData.
            urlIndex++;
        }
    }


    /**
     * Returns null when titles from URLs are disabled; otherwise it returns a TitleDescription
     * whose texts may be null and whose ids are -1 for an unknown URL.
     */
    private TitleDescription buildTitleInfo(FoundURL url, String sUrl){
        if(  context.isTitleFromURLs()){
            String metaDescription = null, title = null;
            int titleId = -1, descriptionId = -1;
            if(url != null){
                title = url.GetTitle();
                metaDescription = url.GetDescription();
                titleId = url.GetTitleID();
                descriptionId = url.GetDescriptionID();
                // A stored title or description is kept as is; the page is fetched only when both
                // are missing, and a failed fetch leaves both null.
                if(metaDescription == null && title == null){
                     String[] titleAndDescription = fetchTitleAndDescription(sUrl);
                     if (titleAndDescription != null){
                         if(title == null){
                            title = titleAndDescription[0];
                        }
                        metaDescription = titleAndDescription[1];
                    }
                }
            }
            else{
                String[] titleAndDescription = fetchTitleAndDescription(sUrl);
                if (titleAndDescription != null){
                    title = titleAndDescription[0];
                    metaDescription = titleAndDescription[1];
                }
            }

            return new TitleDescription(titleId, descriptionId, title, metaDescription);
        }
        return null;
    }

    /**
     * Applies only to entries carrying search-engine text and only with titles from search engines
     * enabled. Tags are stripped, entities unescaped and whitespace runs in the description
     * collapsed, so "a\n  b" becomes "a b".
     */
    private TitleDescription buildSeTitleInfo(Object pair, String sUrl){
        if ((pair instanceof String[]) && context.isTitleFromSEs()){
            // url, title, description
            String title = ((String[])pair)[1];
            String metaDescription = ((String[])pair)[2];
            title = TextEscaper.unescapeHtml(TextEscaper.stripTags(title));
            metaDescription = TextEscaper.unescapeHtml(TextEscaper.stripTags(metaDescription));
            if (metaDescription != null){
                metaDescription = metaDescription.replaceAll("\\s+", " ");
            }
            return new TitleDescription(-1, -1, title, metaDescription);
        }
        return null;
    }


    /**
     * Sets the website title first and then the search-engine title on the same record, so both
     * may be present; nothing is set once the scheduler has stopped.
     */
    private void applyTitleInfo(RankData rd, Object pair, FoundURL furl, String sUrl){
        if (context.isStopped()){
            return;
        }
        // from Web
        TitleDescription td = buildTitleInfo(furl, sUrl);
        if(td != null){
            rd.SetWebisteTitleDescription(td.title, td.titleId, td.description, td.descriptionId);
        }
        // from the search engine result, if it carries any
        td  = buildSeTitleInfo(pair, sUrl);
        if(td != null){
            rd.SetSETitleDescription(td.title, td.description, td.titleId, td.descriptionId);
        }
    }



    /**
     * For engines that publish page options, the position is the zero-based results page of the
     * current entry: with pageOptions[0] of 10 and urlIndex 23 it is 2. Other engines, or engines
     * without options, give defaultPosition.
     */
    private int getRankPosition(){
        int position = 0;
        ISearchEngine engine = getSearchEngine();
        if (engine instanceof ISearchEngine3){
            int[] pageOptions = ((ISearchEngine3)engine).GetPageOptions(getSearchKey());
            if (pageOptions != null && pageOptions.length != 0){
                position = urlIndex/pageOptions[0];
            }
            else{
                position = defaultPosition;
            }
        }
        else{
            position = defaultPosition;
        }
        return position;
    }


    /**
     * Returns min plus the absolute remainder of a random int by the interval; for min 2 and max 5
     * the interval is 4, the remainder lies in -3..3 and the result in 2..5.
     */
    private int randomBetween(int min, int max){
        int interval = max - min + 1;
        int ms = random.nextInt() % interval;
        if (ms < 0){
            ms = -ms;
        }
        return min + ms;
    }

    /**
     * Collects every page, across all domains, whose path matches the URL, so one list may span
     * several domains; returns null rather than an empty list when none matches.
     */
    public static ArrayList findMatchingPages(String url, Collection urlMap, DoubleHashtableResultSet resultSet, HashSet keywordSet){
        ArrayList uidList = null;
        Iterator domains = urlMap.iterator();
        while (domains.hasNext()){
            DomainValue dvalue = (DomainValue) domains.next();
            // A null path means the URL is not on this domain; an empty string means the bare
            // domain matched.
            String pathToMatch = matchDomain(dvalue.GetDomain(), url, resultSet);
            if (pathToMatch == null){
                continue;
            }
            ArrayList pages = dvalue.GetPages();
            if (pages == null){
                continue;
            }
            Iterator pageIter = pages.iterator();
            while (pageIter.hasNext()){
                DomainPage ugd = (DomainPage) pageIter.next();
                if (matchesPagePath(ugd.GetPage(), pathToMatch, keywordSet)){
                    if (uidList == null){
                        uidList = new ArrayList();
                    }
                    uidList.add(ugd);
                }
            }
        }
        return uidList;
    }


    public ProxySettings getProxySettings(){
        return proxySettings;
    }

    public static String matchDomain(String domainList, String url, DoubleHashtableResultSet resultSet){
        if (domainList == null){
            return null;
        }
        // both are compared without their scheme: a site is stored as "example.com" or as typed
        url = TextEscaper.stripProtocol(TextEscaper.normalizeUrl(url));
        if (url == null){
            return null;
        }
        String domain = TextEscaper.stripProtocol(domainList);

        boolean noSlashInUrl = url.indexOf('/') == -1;
        boolean hasSlashInDomain = domain.indexOf('/') != -1;
        if (noSlashInUrl){
            if (url.equals(domain)){
                return "";
            }
        }
        else{
            if (!hasSlashInDomain){
                if (url.startsWith(domain + "/")){
                    return  url.substring(domain.length());
                }
            }
            else{
                if(url.startsWith(domain)){
                    return  url.substring(domain.length());
                }
            }
        }
        // resultSet may hold one pattern String or a Collection of them for this domain; each is
        // tried with matchWildcardPath.
        Object values = resultSet.GetValuesObject(domainList);
        if (values == null){
           return null;
        }
        if (values instanceof Collection){
            Iterator iter = ((Collection)values).iterator();
            while (iter.hasNext()){
                String match = matchWildcardPath(noSlashInUrl, url, (String) iter.next());
                if (match != null){
                    return match;
                }
            }
        }
        else{
            String match = matchWildcardPath(noSlashInUrl, url, (String) values);
            if (match != null){
                return match;
            }
        }

        return null;
    }

    /**
     * Page "" matches any path on the domain. Page "/" matches only the root path ("" or "/") or a
     * path whose text after its first character is in keywordSet, such as "/index" when the set
     * holds "index". Any other page matches by case-insensitive prefix, so "/blog" matches
     * "/Blog/post" and also "/blogger".
     */
    public static boolean matchesPagePath(String pageUrl, String pathToMatch, HashSet keywordSet){
        if (pathToMatch == null || pageUrl == null){
            return false;
        }
        else if (pageUrl.equals("")){
            return true;
        }
        else if (pageUrl.equals("/")){
            if (pathToMatch.length() == 0 || pathToMatch.equals("/")
                    || (keywordSet != null && keywordSet.contains(pathToMatch.substring(1)))) {
                return true;
            }
        }
        else if (pathToMatch.toLowerCase().startsWith(pageUrl.toLowerCase())){
            return true;
        }
        return false;
    }

    public static boolean matchesPage(String domainList, DoubleHashtableResultSet resultSet, HashSet keywordSet,
            String pageUrl, String url){

        return matchesPagePath(pageUrl, matchDomain(domainList, url, resultSet), keywordSet);
    }


    private static String matchWildcardPath(boolean noSlashInUrl, String url, String pattern){
        String rd = null;
        if (pattern == null) {
            return null;
        }
        pattern = pattern.toLowerCase();
        boolean hasSlashInDomain = pattern.indexOf('/') != -1;
        if (noSlashInUrl) {
            if (pattern.indexOf('*') == -1) {
                if (url.equals(pattern)) {
                    rd = "";
                }
            } else {
                Pattern compiled = compilePattern(pattern);
                if (compiled != null && compiled.matcher(url).matches()){
                    rd = "";
                }
            }
        } else {
            if (pattern.indexOf('*') == -1) {
                if (!hasSlashInDomain) {
                    if (url.startsWith(pattern + "/")) {
                        rd = url.substring(pattern.length());
                    }
                } else {
                    if (url.startsWith(pattern)) {
                        rd = url.substring(pattern.length());
                    }
                }
            } else {
                if (!hasSlashInDomain) {
                    Pattern compiled = compilePattern(pattern + "/");
                    if (compiled != null && compiled.matcher(url).matches()){
                        rd = url.substring(url.indexOf('/'));
                    }
                } else {
                    Pattern compiled = compilePattern(pattern);
                    if (compiled != null && compiled.matcher(url).matches()){
                        rd = url.substring(url.indexOf('/'));
                    }
                }
            }
        }
        return rd;
    }

    /**
     * Logs and returns null when the converted pattern is not a valid regex; callers treat null as
     * no match.
     */
    private static Pattern compilePattern(String pattern){
        if (pattern == null){
            return null;
        }
        Pattern compiled = null;
        String regex = null;
        try{
            regex = wildcardToRegex(pattern);
            compiled = Pattern.compile(regex);
        }
        catch(Exception ex){
            AbstractApplication.log(Level.INFO, "Invalid pattern " + regex, ex);
        }
        return compiled;
    }

    /**
     * Builds a regex meant for whole-string matching. A '*' before any '/' becomes a lazy run
     * without '/', which keeps it inside the host; after a '/' it may span '/'. Consecutive stars,
     * and stars separated only by '/', give one run because '/' does not clear prevStar. '.' is
     * escaped; other characters are copied unchanged, so regex metacharacters keep their meaning.
     */
    private static String wildcardToRegex(String pattern){
        if (pattern == null){
            return null;
        }
        StringBuffer regex = new StringBuffer();
        boolean prevStar = false;
        int i = 0, len = pattern.length();
        boolean dirSlash = false;
        for (; i < len;){
            char ch = pattern.charAt(i++);
            if (ch == '/'){
                dirSlash = true;
            }
            switch (ch){
                case '*':{
                    if (!prevStar){
                        // [^/] - "doesn't contain a '/'
                        if (dirSlash){
                            regex.append("(?:.*?)"); // ungreedy
                        }
                        else{
                            regex.append("(?:[^/]*?)"); // ungreedy
                        }
                        prevStar = true;
                    }
                    break;
                }
                case '.':{
                    prevStar = false;
                    regex.append("[.]");
                    break;
                }
                case '/':{
                    regex.append("[/]");
                    break;
                }

                default:{
                    prevStar = false;
                    regex.append(ch);
                    break;
                }
            }
        }
        // A pattern ending in '/' accepts any rest; otherwise the text must end or continue with
        // '/'. So "*.example.com" accepts "a.example.com" and "a.example.com/x", but not
        // "a.example.community".
        if (pattern.endsWith("/")){
            regex.append("(?:.*?)"); // ungreedy
        }
        else{
            regex.append("(?:[/].*?|\\z)"); // ungreedy
        }

        return regex.toString();
    }


    /**
     * Removes the URL only from the shared title cache; if the URL is in failedUrls it stays there
     * until clearCaches.
     */
    public void removeCachedTitle(String url){
        synchronized (cacheLock){
            if(titleCache == null){
                return;
            }
            titleCache.remove(url);
        }        
    }

    /**
     * Both caches are static, so clearing affects every task; a URL that failed is fetched again
     * only after this.
     */
    public static void clearCaches(){
        synchronized (cacheLock){
            if(titleCache != null){
                titleCache.clear();
            }
            if(failedUrls != null){
                failedUrls.clear();
            }
        }
    }

    /**
     * Carries text from the build methods into RankData; ids are -1 when the text did not come
     * from a stored URL.
     */
    static class TitleDescription {

        private int titleId, descriptionId;
        private String title;
        private String description;

        public TitleDescription(int titleId, int descriptionId, String title, String description) {
            this.titleId = titleId;
            this.descriptionId = descriptionId;
            this.title = title;
            this.description = description;
        }
    }

    /**
     * titleCache and failedUrls are shared by all tasks, created lazily and touched only inside
     * cacheLock.
     */
    private static HashMap titleCache;
    private static Object cacheLock = new Object();
    private static HashSet failedUrls;


    /**
     * Returns the cached pair, null for a URL that failed before, or the result of a new fetch.
     * The fetch runs while cacheLock is held, so tasks fetch one page at a time and a later caller
     * for the same URL finds it cached. A null meta description is stored as "", while the title
     * is kept as the fetcher returns it.
     */
    private String[] fetchTitleAndDescription(String sUrl){
        String[] titleAndDescription = null;
        PageFetcher fetcher = null;
        synchronized(cacheLock){
            if(titleCache == null){
                titleCache = new HashMap();
            }
            titleAndDescription = (String[]) titleCache.get(sUrl);
            if (titleAndDescription != null){
                return titleAndDescription;
            }
            if(failedUrls != null && failedUrls.contains(sUrl)){
                return null;
            }

            fetcher = new PageFetcher(sUrl, connectionManager, 0, null, proxySettings, 30000, 10000);
            if (fetcher.fetchDescription()){
                titleAndDescription = new String[2];
                titleAndDescription[0] = fetcher.getPageTitle();
                titleAndDescription[1] =
                        fetcher.getMetaDescription() == null ?"" : fetcher.getMetaDescription();
                titleCache.put(sUrl, titleAndDescription);
            }
            else{
                if(failedUrls == null){
                    failedUrls = new HashSet();
                }
                failedUrls.add(sUrl);
            }
            return titleAndDescription;
        }
    }
}
