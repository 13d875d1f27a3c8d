/*
 * Builds and launches a project's gathering runs and keeps the caches they use.
 * startGatheringForQueries turns selected search engines and queries into numbered
 * EngineProgressItem work items. startGatheringForPages uses addAllRankItems, addStringURLItems or
 * addDomainPageItems (which group entries through addToMap) to turn domains, pages and URLs into
 * numbered UrlProgressItem rank lookups. Both start paths then show progress, switch the database,
 * create a Gatherer and hand the list with domains, pages and aliases to the GatheringManager.
 * They share pendingSearches, pendingWorkers, gatherer and the gathering flag, which is set only
 * just before the manager starts.
 */
package com.evdevel.awebrank.project;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.dates.RelativeDateTemplate;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainPageResultSet;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.db.DomainsResultSet;
import com.evdevel.awebrank.db.FoundURL;
import com.evdevel.awebrank.db.FoundURLsResultSet;
import com.evdevel.awebrank.db.MatchedURLResultSet;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.gathering.EngineProgressItem;
import com.evdevel.awebrank.gathering.GatheringListener;
import com.evdevel.awebrank.gathering.GatheringManager;
import com.evdevel.awebrank.gathering.UrlProgressItem;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.UpdateDialog;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.progress.ProgressReport;
import com.evdevel.db.ProgressFilter;
import com.evdevel.project.Project2;
import com.evdevel.project.ProjectInfo;
import com.evdevel.project.ProjectTask;
import com.evdevel.project.UpdateTracker;
import com.evdevel.registration.FeatureNotAvailable;
import com.evdevel.resultset.DoubleHashtableResultSet;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.FileUtil;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Licensing;
import com.evdevel.util.Messages;
import com.evdevel.util.UrlUtils;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import javax.swing.JOptionPane;

public class Project extends Project2 implements GatheringListener, com.evdevel.event.EventHandler
{
    public static final String PAGE_RANK_KEY = "GetPageRank";
    public static final String SELECTED_URL_ID_KEY = "SelectedURLId";

    public static final int DataVersion = 3;

    public static final int MODE_MULTIPLE = 4;

    /**
     * Shared by every Project instance and filled lazily by GetDefaultMultipleSelectDateTemplates;
     * clearCaches does not reset it, so once built the same Vector is handed out for the rest of
     * the run.
     */
    private static Vector defaultDateTemplates = null;

    // searches queued for the current gathering
    private ArrayList pendingSearches;

    /**
     * clearCaches only calls storage cleanup when this is non-null, and the no-pending-work branch
     * of startGatheringForQueries writes the FullUpdateToday property through it directly.
     */
    private ProjectStorage storage;

    /**
     * Set to true only after the Gatherer exists and just before eventManager.start; the query
     * path resets it to false on each early exit so a refused start does not leave the project
     * looking busy.
     */
    private boolean gathering = false;

    /**
     * Replaced on every successful start with a new instance built for today's Julian day, the two
     * rank modes and, for query runs, the set already updated today.
     */
    private Gatherer gatherer;

    /**
     * Static, so it holds across projects: the Julian day on which a query run last found no
     * stored day entry for today.
     */
    private static int firstRunDay = -1;

    /**
     * Reset to false whenever a query run finds nothing left to do for today.
     */
    private boolean firstChangeNotified = false;

    private GatheringManager eventManager;

    /**
     * These caches and the two best-position values are emptied or set back to -1 by clearCaches.
     */
    private Vector cachedDays;
    private HashMap domainPageCache;

    private HashMap alexaPageRanks;
    private int bestGooglePosition = -1;
    private int bestAlexaPosition = -1;

    /**
     * Set to the number of query work items; page runs number their items from pendingWorkers + 1,
     * so with 6 queued searches the first rank item gets index 7.
     */
    private int pendingWorkers;
    private HashSet pendingKeys;
    private Vector pendingDomains;
    private UserInterface userInterface;

    /**
     * Set to -1 on every start that shows the UI, before any progress has been reported.
     */
    private int progressPercent;

    public static final String DEFAULT_PROJECT_NAME = "MyProject";

    /**
     * Passes the info's day filter to GetAllDays, so a null filter there selects the cached full
     * day list.
     */
    public static Vector GetProjectUpdateDays(ProjectInfo pi)
    {
        return GetAllDays(pi.getDays());
    }

    /**
     * A null filter reads the storage's cached all-days set and any other filter loads a filtered
     * set. Each key becomes a DateEntry with "0" as its second value, in the order the result set
     * returns its keys. Returns null when storage gives no result set and an empty Vector when it
     * has no keys.
     */
    public Vector GetAllDays(ProgressFilter filter)
    {
        HashtableResultSet rs;
        if (filter == null)
            rs = GetStorage().getAllDaysCache();
        else
            rs = GetStorage().loadAllDays(filter);

        if (rs == null)
            return null;

        Collection c = rs.GetKeys();
        Vector allDays = new Vector();
        Iterator iter = c.iterator();
        while (iter.hasNext()) {
            allDays.add(new com.evdevel.data.DateEntry((String)iter.next(), "0"));
        }
        return allDays;
    }

    public Vector GetMultipleSelectDateTemplates(ProgressFilter fp)
    {
        // Sources are appended project first, then application-wide, then defaults; a null source
        // is skipped, so the result is never null but may be empty.
        Vector v3 = Application.GetStorage().getDateTemplates();
        Vector v2 = GetStorage().getDateTemplates();
        Vector v1 = GetDefaultMultipleSelectDateTemplates();

        Vector allTemplates = new Vector();
        if (v2 != null)
            allTemplates.addAll(v2);
        if (v3 != null)
            allTemplates.addAll(v3);
        if (v1 != null)
            allTemplates.addAll(v1);

        return allTemplates;
    }

    /**
     * Builds the four default relative templates on first use and stores them in the static field;
     * later calls return that same Vector, so a caller that changes it changes the defaults for
     * every project.
     */
    public Vector GetDefaultMultipleSelectDateTemplates()
    {
        if (defaultDateTemplates != null) {
            return defaultDateTemplates;
        }

        Vector v = new Vector();
        v.add(new RelativeDateTemplate(0, 3, 0, 0));
        v.add(new RelativeDateTemplate(0, 4, 1, 0));
        v.add(new RelativeDateTemplate(0, 3, 2, 0));
        v.add(new RelativeDateTemplate(0, 3, 2, 1));

        defaultDateTemplates = v;
        return v;
    }

    /**
     * Casts the superclass's storage, so it assumes the project storage is always a
     * ProjectStorage.
     */
    public ProjectStorage GetStorage()
    {
        return (ProjectStorage)GetProjectStorage();
    }

    /**
     * Resets the best-position cache and fields, empties each collection that has been created,
     * asks storage to clean up, and then requests garbage collection so the freed result sets can
     * be reclaimed.
     */
    private void clearCaches()
    {
        ResetBestPositionCache();
        bestGooglePosition = -1;
        bestAlexaPosition = -1;

        if (cachedDays != null)
            cachedDays.clear();

        if (pendingDomains != null)
            pendingDomains.clear();

        if (pendingKeys != null)
            pendingKeys.clear();


        if (storage != null) {
            GetStorage().cleanupAll();
        }

        if (alexaPageRanks != null)
            alexaPageRanks.clear();

        if (domainPageCache != null)
            domainPageCache.clear();

        System.gc();
    }


    /**
     * Decides whether one engine/query pair still needs searching today. A null table means
     * nothing is recorded as done (for example on the first run of the day), so every pair is
     * pending. Otherwise the pair is done when the table holds a value under the engine id and
     * query id as strings, e.g. keys "3" and "17" for engine 3 and query 17.
     */
    private boolean isPendingCombination(Integer engineID, Query q, HashtableResultSet updatedToday)
    {
        if (updatedToday == null) {
            return true;
        }

        Object queryData = updatedToday.GetValue(engineID.toString(), Integer.toString(q.GetID()));
        if (queryData != null) {
            return false;
        }

        return true;
    }

    /**
     * Loops until the name passes FileUtil's file-name check and has no character above 127. Each
     * failure shows a warning and then asks for a new name; cancelling the prompt returns null. A
     * null name passes the ASCII test, so only FileUtil decides it. For example "Projé" fails on
     * 'é' and triggers the prompt.
     */
    public static String GetValidProjectName(String projectName)
    {
        while (true) {
            boolean isnotascii = false;
            if (projectName != null) {
                for (int i = 0; i < projectName.length(); i++) {
                    char ch = projectName.charAt(i);
                    if (ch > 127) {
                        isnotascii = true;
                        break;
                    }
                }
            }
            boolean valid = FileUtil.isValidFileName(projectName);
            if (valid && !isnotascii)
                return projectName;

            String msg = null;
            msg = Messages.getString(Application.GetResourceBundle(), "project.dialog.warning.text3");
            JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), msg, Messages.getString(Application.GetResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE);
            Object o = JOptionPane.showInputDialog(AbstractUserInterface.getMainFrame(), Messages.getString(Application.GetResourceBundle(), "valid.filename"));

            if (o == null) {
                return null;
            }

            projectName = (String)o;
        }
    }

    /**
     * Starts a rank-gathering run for all entries (selected null) or for a selection of URL
     * strings or DomainPage objects. Only start modes 6, 7 and 8 are accepted, and only mode 8
     * shows the feature dialog when the feature or license check fails. Returns true only once the
     * manager has been started; lock or database I/O failures are logged and return false.
     */
    private boolean startGatheringForPages(int startMode, AbstractList selected, boolean showUI)
    {
        if (!com.evdevel.awebrank.FeatureFlags.isPageRankEnabled() || !Licensing.isFullVersion())
        {
            if (startMode == 8)
                new FeatureNotAvailable().ShowDialog();
            return false;
        }

        // Any other mode belongs to startGatheringForQueries and is refused here without touching
        // the gathering flag.
        if (startMode != 6 &&
                startMode != 7 &&
                startMode != 8) {
            return false;
        }

        ArrayList pending = new ArrayList();
        int jd = new JulianDay().GetJulianDay();
        // The field is given the list before it is filled, so it refers to the same items that are
        // later passed to the manager.
        pendingSearches = pending;
        try
        {
            DomainsResultSet domains = GetStorage().getDomains(null);
            DomainPageResultSet pages = GetStorage().getDomainPages(null);
            // A rank setting of -1 turns that lookup off; with both off there is nothing to gather
            // and the user is told only when showUI is set.
            boolean google = GetPageRank() != -1;
            boolean alexa = GetAlexaPageRank() != -1;
            if (!(google || alexa)) {
                if (showUI)
                    JOptionPane.showMessageDialog(UserInterface.getMainFrame(), Messages.getString(resourceBundle, "get.page.rank3"));
                return false;
            }

            // A null selection means every stored domain, page and found URL; otherwise the first
            // element's type decides whether the whole list is treated as strings or as DomainPage
            // objects, and an empty selection adds nothing.
            if (selected == null) {
                addAllRankItems(pending, startMode, pendingWorkers + 1, google, alexa);
            }
            else if (selected.size() > 0) {
                Object sample = selected.get(0);
                if (sample instanceof String)
                    addStringURLItems(pending, selected, pendingWorkers + 1, google, alexa);
                else
                    addDomainPageItems(pending, selected, pendingWorkers + 1, google, alexa);
            }

            // Happens for an empty selection or when nothing matched the selection rules, for
            // example when every rank in the -2 check was already known.
            if (pending.size() == 0)
                return false;

            if (showUI) {
                // The proxy is only checked for interactive starts here, unlike the query path,
                // which always checks it.
                if (!checkProxy()) {
                    gathering = false;
                    return false;
                }
            }
            if (Application.ShowUI()) {
                if (showUI) {
                    userInterface.AddReportToUI(ProgressReport.getInstance(this));
                }
                userInterface.SetUIFrameTitle(0);
                progressPercent = -1;
            }

            // The page total is recorded before the report is built so progress can be measured
            // against it.
            UpdateTracker.setPageTotal(pending.size());

            showProgressReport(pending, !showUI);
            DoubleHashtableResultSet urlAliases = GetStorage().getDomainAliases(null);

            TryChangeDatabase();

            if (showUI) {
                // The project file is locked only for interactive starts; the
                // FileNotFoundException and IOException handlers below cover a failed lock or
                // database change.
                AbstractApplication.GetApplicationStorage().lockProject(projectFile);
            }

            // Mode 6 or a rank setting of exactly 1 selects mode 1, anything else mode 2; e.g.
            // start mode 7 with GetPageRank() returning 0 gives googleMode 2.
            int googleMode = (startMode != 6 && GetPageRank() != 1) ? 2 : 1;
            int alexaMode = (startMode != 6 && GetAlexaPageRank() != 1) ? 2 : 1;
            gatherer = new Gatherer(jd, this, googleMode, alexaMode, null);
            gathering = true;
            // The flag is set before start so listeners called during the run already see the
            // project as gathering.
            eventManager.start(pending, domains.GetValues(), pages, urlAliases, gatherOptions, GetProjectStopIfAllURLsFound());
            return true;
        }
        catch (FileNotFoundException e) {
            AbstractApplication.log(Level.INFO, "Failed to acquire update lock for update start ", e);
            return false;
        }
        catch (IOException e) {
            AbstractApplication.log(Level.INFO, "Failed to acquire update lock for update start ", e);
            return false;
        }
    }

    /**
     * Starts a search run for each selected query crossed with each selected engine, with queries
     * in the outer loop and items numbered from 1. Two queries and three engines give six items
     * with indexes 1 to 6. With nothing pending it records that today's update is complete and may
     * chain into StartGathering(5). It returns true in that case as well, even when no run starts.
     */
    private boolean startGatheringForQueries(Collection selectedEngines, Collection selectedKeys, int startMode, boolean showUI)
    {
        // Right 6 is required before any storage is read or any state is changed.
        if (!AbstractApplication.HasRight(6)) {
            UserInterface.showAccessDenied();
            return false;
        }

        // These modes are handled only by startGatheringForPages.
        if (startMode == 6 || startMode == 7 || startMode == 8) {
            gathering = false;
            return false;
        }

        ArrayList pending = new ArrayList();
        int jd = new JulianDay().GetJulianDay();
        int index = 1;

        clearSelectedKeys();
        HashtableResultSet updateToday = null;
        // Today counts as a first run when the cached day list has no entry for today's Julian
        // day; the stored today-updated record is then cleared and updateToday stays null, so
        // every pair is treated as pending.
        boolean isFirstRun = !GetStorage().getAllDaysCache().ContainsPrimaryKey(Integer.toString(jd));
        if (isFirstRun) {
            firstRunDay = jd;
            GetStorage().clearUpdateToday();
        }
        else {
            updateToday = GetStorage().getSEKeywordUpdatedToday();
        }

        // Only mode 0 skips pairs already searched today; every other mode queues every
        // combination again.
        if (startMode == 0) {
            for (Iterator queryIterator = selectedKeys.iterator(); queryIterator.hasNext();) {
                Query q = (Query)queryIterator.next();
                for (Iterator engineIterator = selectedEngines.iterator(); engineIterator.hasNext();) {
                    Integer engineID = (Integer)engineIterator.next();
                    String engineName = SearchEngineRegistry.getInstance().getEngineName(engineID);
                    // A fresh engine instance is created for each pair, so items do not share
                    // engine state.
                    ISearchEngine searchEngine = SearchEngineRegistry.getInstance().createEngine(engineName);
                    if (isPendingCombination(engineID, q, updateToday)) {
                        pending.add(new EngineProgressItem(index++, searchEngine, engineID, q));
                    }
                }
            }
        }
        else {
            for (Iterator queryIterator = selectedKeys.iterator(); queryIterator.hasNext();) {
                Query q = (Query)queryIterator.next();
                for (Iterator engineIterator = selectedEngines.iterator(); engineIterator.hasNext();) {
                    Integer engineID = (Integer)engineIterator.next();
                    String engineName = SearchEngineRegistry.getInstance().getEngineName(engineID);
                    ISearchEngine searchEngine = SearchEngineRegistry.getInstance().createEngine(engineName);
                    pending.add(new EngineProgressItem(index++, searchEngine, engineID, q));
                }
            }
        }

        // Stored even when the list is empty, replacing any list from an earlier run.
        pendingSearches = pending;

        if (pending.size() > 0)
        {
            if (showUI) { // we only add the progress report if there is anything to update
                // Any dialog result other than 0 cancels the start before anything is locked or
                // tracked.
                if ((new UpdateDialog(true).showDialog() != 0)) {
                    gathering = false;
                    return false;
                }
                // perform SE Friendly verification
                if (!CheckForSEFriendly()) {
                    gathering = false;
                    return false;
                }
                // Tracking begins only after the user has confirmed, so a cancelled dialog leaves
                // no tracker running.
                UpdateTracker.start(GetID(), getProjectName(), this);
            }

            // Always checked here; on failure the tracker started above is cancelled so it is not
            // left open.
            if (!checkProxy()) {
                UpdateTracker.cancel();
                gathering = false;
                return false;
            }

            // Later page runs read this count to continue the numbering after the query items.
            pendingWorkers = pending.size();

            if (Application.ShowUI()) {
                userInterface.AddReportToUI(ProgressReport.getInstance(this));
                userInterface.SetUIFrameTitle(0);
                progressPercent = -1;
            }

            // The depth is set statically on GatheringManager, so it applies to whatever the
            // manager runs next.
            GatheringManager.setSearchDepth(GetProjectSearchDepth(true));

            try
            {
                DomainsResultSet domains = GetStorage().getDomains(null);
                DomainPageResultSet pages = GetStorage().getDomainPages(null);
                showProgressReport(pending, false);
                DoubleHashtableResultSet urlAliases = GetStorage().getDomainAliases(null);

                TryChangeDatabase();

                // Unlike the page path, the lock is taken even for non-interactive starts.
                AbstractApplication.GetApplicationStorage().lockProject(projectFile);

                // Both rank modes are 0 for search runs, and updateToday lets the gatherer know
                // which pairs were already done.
                gatherer = new Gatherer(jd, this, 0, 0, updateToday);
                gathering = true;

                UpdateTracker.setSearchTotal(pending.size()); // total number of searches to perform
                eventManager.start(pending, domains.GetValues(), pages, urlAliases, gatherOptions, GetProjectStopIfAllURLsFound());
            }
            catch (FileNotFoundException e) {
                AbstractApplication.log(Level.INFO, "Failed to acquire update lock for update start ", e);
                gathering = false;
                return false;
            }
            catch (IOException e) {
                AbstractApplication.log(Level.INFO, "Failed to acquire update lock for update start ", e);
                gathering = false;
                return false;
            }
        }
        else
        {
            // all done for today - no pending work
            Integer today_jd = IntegerUtils.valueOf(new JulianDay().GetJulianDay());
            // Stores today's Julian day as a string to mark the full update as done.
            storage.setProperty("FullUpdateToday", today_jd.toString());
            firstChangeNotified = false;

            // If a full update is blocked, the run stops here with gathering false.
            if (isFullUpdateBlocked()) {
                gathering = false;
                return false;
            }

            boolean confirmUpdate = false;
            // The full-update confirmation is only asked for when showUI is false; interactive
            // starts never chain into mode 5 from here.
            if (!showUI) {
                confirmUpdate = confirmFullUpdate();
            }

            if (confirmUpdate) {
                gathering = false;
                UpdateTracker.finish(false);
                // The flag is cleared and the tracker finished before restarting, so the nested
                // StartGathering call does not see a run still in progress.
                StartGathering(5);
            }
            else {
                // Without a UI the current reports are generated immediately; with a UI the run
                // simply ends.
                if (!Application.ShowUI()) {
                    generateCurrentReports();
                }
                else {
                    gathering = false;
                }
            }
        }



        return true;
    }

    private void addDomainPageItems(ArrayList pending, AbstractList selectedPages, int index, boolean google, boolean alexa)
    {
        if (pending == null || selectedPages == null) {
            return;
        }

        int start_index = index;
        HashMap addedDomains = new HashMap();
        HashSet addedDomainItems = new HashSet();
        for (Iterator it = selectedPages.iterator(); it.hasNext();) {
            DomainPage p = (DomainPage)it.next();
            if (p == null)
                continue;
            Integer domainID = IntegerUtils.valueOf(p.GetDomainId());
            // The set holds domain ids already handled, so each domain is looked up at most once
            // however many of its pages are selected.
            if (!addedDomainItems.contains(domainID)) {
                addedDomainItems.add(domainID);
                DomainValue domain = GetDomainValueForPage(p.GetId(), null);
                if (domain != null) {
                    addToMap(addedDomains, domain, "http://" + domain.toString());
                }
            }

            if (p.GetPage().length() == 0 || p.GetPage().equals("/")) {
                continue;
            }
            addToMap(addedDomains, p, "http://" + p.toString());
        }

        ArrayList keys = new ArrayList();
        keys.addAll(addedDomains.keySet());
        Collections.sort(keys);

        for (Iterator it = keys.iterator(); it.hasNext();) {
            Object key = it.next();
            Object o = addedDomains.get(key);
            // A list means several entries share one URL; the first one can only be a domain when
            // the domain was added before the page, which the loop order above ensures.
            if (o instanceof ArrayList) {
                ArrayList list = (ArrayList)o;
                Object domain = list.get(0);
                if (domain instanceof DomainValue) {
                    if (alexa) {
                        pending.add(new UrlProgressItem(this, start_index++, 1, domain));
                    }
                }

                if (google) {
                    pending.add(new UrlProgressItem(this, start_index++, 0, key, list));
                }
            }
            else if (o instanceof DomainValue) {
                if (alexa) {
                    pending.add(new UrlProgressItem(this, start_index++, 1, o));
                }
                if (google) {
                    pending.add(new UrlProgressItem(this, start_index++, 0, o));
                }
            }
            else {
                if (google) {
                    pending.add(new UrlProgressItem(this, start_index++, 0, o));
                }
            }
        }
    }

    private void addStringURLItems(ArrayList pending, AbstractList selectedPages, int index, boolean google, boolean alexa)
    {
        if (pending == null || selectedPages == null) {
            return;
        }

        HashSet mapKeys = new HashSet();
        HashSet httpBaseURLs = new HashSet();
        for (Iterator it = selectedPages.iterator(); it.hasNext();) {
            String pageName = (String)it.next();
            String protocoled = "http://" + UrlUtils.getHost(pageName);
            // Skipping a URL already seen also skips its root step, which was already done on that
            // URL's first occurrence.
            if (mapKeys.contains(pageName)) {
                continue;
            }
            mapKeys.add(pageName);
            if (protocoled.equals(pageName))
                httpBaseURLs.add(pageName);
            else
                mapKeys.add(protocoled);
        }

        ArrayList keys = new ArrayList();
        keys.addAll(mapKeys);
        Collections.sort(keys);

        int start_index = index;
        for (Iterator it = keys.iterator(); it.hasNext();) {
            String fullURL = (String)it.next();
            String withoutProtocol = UrlUtils.removeProtocol(fullURL);
            // With the protocol removed, a key without "/" is treated as a bare domain; any deeper
            // URL takes the else branch.
            if (withoutProtocol.indexOf("/") == -1) {
                DomainValue domain = GetDomainForURL(fullURL, null);
                FoundURL found = (FoundURL)GetStorage().getFoundURLs().GetValue(fullURL);

                // With no stored domain, the Alexa lookup uses the URL string, and a Google lookup
                // is queued only for roots the caller listed directly, using the stored FoundURL
                // when one exists.
                if (domain == null) {
                    if (alexa) {
                        pending.add(new UrlProgressItem(this, start_index++, 1, fullURL, null));
                    }

                    if (httpBaseURLs.contains(fullURL)) {
                        if (found == null) {
                            if (google) {
                                pending.add(new UrlProgressItem(this, start_index++, 0, fullURL, null));
                            }
                        }
                        else {
                            if (google) {
                                pending.add(new UrlProgressItem(this, start_index++, 0, found, null));
                            }
                        }
                    }
                }
                else {
                    if (alexa) {
                        pending.add(new UrlProgressItem(this, start_index++, 1, domain));
                    }

                    // A known domain travels to the Google item together with either the URL
                    // string or the stored FoundURL, in that order in the parameter list.
                    if (found == null) {
                        ArrayList parameters = new ArrayList();
                        parameters.add(domain);
                        parameters.add(fullURL);
                        if (google) {
                            pending.add(new UrlProgressItem(this, start_index++, 0, fullURL, parameters));
                        }
                    }
                    else {
                        ArrayList parameters = new ArrayList();
                        parameters.add(domain);
                        parameters.add(found);
                        if (google) {
                            pending.add(new UrlProgressItem(this, start_index++, 0, fullURL, parameters));
                        }
                    }
                }
            }
            else {
                FoundURL found = (FoundURL)GetStorage().getFoundURLs().GetValue(fullURL);
                if (found != null) {
                    if (google) {
                        pending.add(new UrlProgressItem(this, start_index++, 0, found));
                    }
                }
                else {
                    if (google) {
                        pending.add(new UrlProgressItem(this, start_index++, 0, fullURL, null));
                    }
                }
            }
        }
    }

    /**
     * Adds the entry to the map and, when the flags say so, records it in the URL or domain set; a
     * null set is skipped, and the set contents are later used to filter which items are queued.
     */
    private void addMappedEntry(HashMap mapKeys, Object entry, String mapKey, boolean addedUrl, boolean addedDomain, HashSet urls, HashSet domains)
    {
        addToMap(mapKeys, entry, mapKey);
        if (addedUrl) {
            if (urls != null)
                urls.add(entry);
        }
        if (addedDomain) {
            if (domains != null)
                domains.add(entry);
        }
    }

    /**
     * The first value for a key is stored as is, a second one turns it into a list holding the old
     * value then the new one, and later values are appended. Insertion order is kept, so a domain
     * added first stays at index 0. Any null argument makes the call do nothing.
     */
    private void addToMap(HashMap map, Object value, String key)
    {
        if (map == null || value == null || key == null)
            return;

        Object currentValue = map.get(key);
        if (currentValue == null) {
            map.put(key, value);
        }
        else if (currentValue instanceof ArrayList) {
            ArrayList list = (ArrayList)currentValue;
            list.add(value);
        }
        else {
            ArrayList list = new ArrayList();
            list.add(currentValue);
            list.add(value);
            map.put(key, list);
        }
    }

    /**
     * Collects every rank lookup for a whole-project run. Mode 6 or a rank setting of 1 adds every
     * domain and every non-root page; otherwise only domains whose requested rank is -2 and pages
     * whose Google rank is -2 are added. Found URLs are then added as well: for mode 7 the
     * gatherer's update ids, for mode 6 or page-rank setting 1 all of them. They are grouped by
     * URL with addToMap, and the sorted keys become numbered items. Nothing is added without the
     * full license.
     */
    private void addAllRankItems(ArrayList pending, int startMode, int index, boolean google, boolean alexa)
    {
        DomainsResultSet domains = GetStorage().getDomains(null);
        DomainPageResultSet pages = GetStorage().getDomainPages(null);
        if (!Licensing.isFullVersion() || domains == null || pages == null)
            return;

        int start_index = index;
        HashMap mapKeys = new HashMap();
        HashSet urlsToUpdate = null;
        HashSet domainsToUpdate = null;
        // In this branch the sets are created inside the loop, so with no domains they stay null;
        // a null set is read later as no filter.
        if (startMode == 6 || GetPageRank() == 1 || GetAlexaPageRank() == 1) {
            for (Iterator it = domains.GetKeysReversed().iterator(); it.hasNext();) {
                if (urlsToUpdate == null)
                    urlsToUpdate = new HashSet();
                if (domainsToUpdate == null)
                    domainsToUpdate = new HashSet();
                Integer domainID = (Integer)it.next();
                DomainValue domain = domains.GetDomainForId(domainID);
                // Each domain is marked for Google or Alexa updating only when that rank setting
                // is exactly 1.
                addMappedEntry(mapKeys, domain, "http://" + domain.toString(), GetPageRank() == 1, GetAlexaPageRank() == 1, urlsToUpdate, domainsToUpdate);
                Collection domainPages = pages.GetValues(domainID);
                if (domainPages != null) {
                    for (Iterator pageIt = domainPages.iterator(); pageIt.hasNext();) {
                        DomainPage page = (DomainPage)pageIt.next();
                        if (page.GetPage().length() == 0 || page.GetPage().equals("/"))
                            continue;
                        addToMap(mapKeys, page, "http://" + page.toString());
                    }
                }
            }
        }
        else {
            if (urlsToUpdate == null)
                urlsToUpdate = new HashSet();
            if (domainsToUpdate == null)
                domainsToUpdate = new HashSet();
            for (Iterator it = domains.GetKeysReversed().iterator(); it.hasNext();) {
                Integer domainID = (Integer)it.next();
                DomainValue domain = domains.GetDomainForId(domainID);
                boolean addedUrl = (domain.GetGoogleRank() == -2) && google;
                boolean addedDomain = (domain.GetAlexaRank() == -2) && alexa;
                if (addedUrl || addedDomain) {
                    addMappedEntry(mapKeys, domain, "http://" + domain.toString(), addedUrl, addedDomain, urlsToUpdate, domainsToUpdate);
                }
                Collection domainPages = pages.GetValues(domainID);
                if (domainPages != null) {
                    for (Iterator pageIt = domainPages.iterator(); pageIt.hasNext();) {
                        DomainPage page = (DomainPage)pageIt.next();
                        if (page.GetPage().length() == 0 || page.GetPage().equals("/"))
                            continue;
                        // A page is only queued when its Google rank is -2; pages carry no Alexa
                        // item.
                        addedUrl = (page.GetGoogleRank() == -2);
                        if (!addedUrl)
                            continue;
                        addToMap(mapKeys, page, "http://" + page.toString());
                    }
                }
            }
        }

        Collection updateURLIds = null;
        if (startMode == 7) {
            updateURLIds = gatherer.getUpdateURLIds();
        }

        Collection foundURLKeys = null;
        FoundURLsResultSet urlsResultSet = GetStorage().getFoundURLs();
        if (updateURLIds != null) {
            foundURLKeys = updateURLIds;
        }
        else if (urlsResultSet != null && (startMode == 6 || GetPageRank() == 1)) {
            foundURLKeys = GetStorage().getFoundURLs().GetKeysReversed();
        }

        // Only found URLs that pass hasProjectURLs are added, keyed by their own URL string so
        // they merge with a matching domain or page key.
        if (!(urlsResultSet == null || foundURLKeys == null)) {
            for (Iterator it = foundURLKeys.iterator(); it.hasNext();) {
                Integer foundURLID = (Integer)it.next();
                FoundURL fu = (FoundURL)urlsResultSet.GetValueReversed(foundURLID);
                String strURL = fu.GetURL();
                if (!hasProjectURLs(fu))
                    continue;
                addToMap(mapKeys, fu, strURL);
            }
        }


        if (mapKeys.keySet().size() == 0)
            return;

        ArrayList keys = new ArrayList();
        keys.addAll(mapKeys.keySet());
        Collections.sort(keys);

        for (Iterator it = keys.iterator(); it.hasNext();) {
            Object key = it.next();
            Object o = mapKeys.get(key);
            if (o instanceof ArrayList) {
                ArrayList list = (ArrayList)o;
                Object domain = list.get(0);
                if (domain instanceof DomainValue) {
                    // For a grouped key, the Alexa item is only made when the first entry is a
                    // domain and it passes the domain set, if there is one.
                    if (alexa && (domainsToUpdate == null || domainsToUpdate.contains(domain))) {
                        pending.add(new UrlProgressItem(this, start_index++, 1, domain));
                    }
                }

                pending.add(new UrlProgressItem(this, start_index++, 0, key, list));
            }
            else if (o instanceof DomainValue) {
                if (alexa && (domainsToUpdate == null || domainsToUpdate.contains(o))) {
                    pending.add(new UrlProgressItem(this, start_index++, 1, o));
                }
                if (google && (urlsToUpdate == null || urlsToUpdate.contains(o))) {
                    pending.add(new UrlProgressItem(this, start_index++, 0, o));
                }
            }
            else {
                if (google) {
                    pending.add(new UrlProgressItem(this, start_index++, 0, o));
                }
            }
        }
    }

    /**
     * Project task that loads the matched URLs for one URL id when read runs. setUrlId clears the
     * previous result, so getMatchedURLs returns null until read has run for the new id.
     */
    private class MatchedURLReader extends ProjectTask
    {
        private int urlId;
        private MatchedURLResultSet matchedURLs;

        public void setUrlId(int urlId)
        {
            this.urlId = urlId;
            this.matchedURLs = null;
        }

        public MatchedURLResultSet getMatchedURLs()
        {
            return matchedURLs;
        }

        @Override
        public String getReaderName()
        {
            return "ProjectURLReader";
        }

        @Override
        public void read() throws SQLite.Exception
        {
            // The reader passes itself to storage as the task doing the load.
            matchedURLs = Project.this.GetStorage().getMatchedURLs(urlId, this);
        }
    }

    /**
     * Value key for a search engine id and keyword id pair, usable in hash-based collections.
     */
    public static class SearchEngineKey
    {
        public int searchEngineId = -1;
        public int keyId = -1;

        public SearchEngineKey(int searchEngineId, int keyId)
        {
            super();
            this.searchEngineId = searchEngineId;
            this.keyId = keyId;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (!(obj instanceof SearchEngineKey))
                return false;

            SearchEngineKey k = (SearchEngineKey)obj;
            // Two keys are equal only when both ids match; -1 is the value used when no id was
            // set.
            return searchEngineId == k.searchEngineId && keyId == k.keyId;
        }

        @Override
        public int hashCode()
        {
            // Hashing the text form keeps hashCode in line with equals, because equal ids always
            // give the same string, e.g. (2, 5) gives "[SE 2] : [Key 5]".
            return toString().hashCode();
        }

        @Override
        public String toString()
        {
            return "[SE " + searchEngineId + "] : [Key " + keyId + "]";
        }
    }

    /**
     * Holds one rank result together with the storage day/key/URL entry it belongs to, so both can
     * be passed around as one object inside the package.
     */
    static class RankEntry
    {
        protected RankData rankData;
        protected ProjectStorage.DayKeyUrl storageEntry;

        RankEntry(RankData rankData, ProjectStorage.DayKeyUrl storageEntry)
        {
            this.rankData = rankData;
            this.storageEntry = storageEntry;
        }
    }

}
