/*
 * Coordinates concurrent retrieval of result pages for pairs of search engine and query. A start
 * action calls StartGathering, which reloads the search depth, builds one PageTracker per pair to
 * gather and launches up to maxConnex GatherWorkers that share one pooled HTTP connection manager.
 * Workers call back into WorkerReadData, WorkerGotPage, SetLastPage and WorkerStopped. These
 * update the trackers and the progress bar, save snapshots and start the next pending pair. When
 * no worker is left, or the user stops, finishGathering restores the controls and may run the
 * after-update template action. Shared state such as trackers, active workers and progress is
 * guarded by synchronizing on the gatherer, while Swing updates are posted to the event thread.
 */
package com.evdevel.awebrank.datagather;

import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.listeners.QueryDatabase;
import com.evdevel.awebrank.listeners.SearchStat;
import com.evdevel.awebrank.project.NamedColor;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.report.Reporter;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.AfterUpdateAction;
import com.evdevel.awebrank.ui.ProjectSelector;
import com.evdevel.awebrank.ui.SearchDepthPanel;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LicenseManager;
import com.evdevel.util.StatusLabelHandler;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;

/**
 * This class is responsible of controlling a number of concurrent queries that
 * end with results retrieved from search engines.  As pages are retrieved, but
 * also when the gathering ends, the progress report of the user interface is refreshed.
 */

public class DataGatherer {
    /**
     * Preference key names under the user node of this package; the constructor, its change
     * listener and loadSearchDepth read them, each with the matching DEFAULT_ value as fallback.
     */
    public static final String USER_AGENT_KEY = "UserAgent";
    public static final String USER_AGENT_VALUE = "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;)";
    public static final String SEARCH_DEPTH_KEY = "SearchDepth";
    public static final String MAX_CONNEX_KEY = "MaxConnex";
    public static final String RETRY_KEY = "Retry";
    public static final String NICE_TO_SES_KEY = "NiceToSEs";
    public static final String PAUSE_BETWEEN_PAGES_START_KEY = "PauseBetweenPagesStart";
    public static final String PAUSE_BETWEEN_PAGES_KEY = "PauseBetweenPages";

    /** The start action to start one search engine with one query. */
    public static final int ACTION_ONE_SEQ	 = 0;
    /** The start action to start one search engine with all  queries. */
    public static final int ACTION_ONE_SE_ALL_Q = 1;
    public static final int ACTION_RESERVED_TWO = 2;
    /** The start action to start all search engines with all queries. */
    public static final int ACTION_ALL		= 3;
    /** The default number of pages to download from search engines. */
    public static final int DEFAULT_SEARCH_DEPTH = 2;

    /** The start action to update only the results that are not current. */
    public static final int ACTION_REMAINING	= 5;
    /** The default number of retries. */
    public static final int DEFAULT_RETRY = 3;
    /** The default setting: not hitting search engines too hard. */
    public static final boolean DEFAULT_NICE_TO_SES = true;
    /** The default pause to start. */
    public static final int DEFAULT_PAUSE_BETWEEN_PAGES_START = 0;
    /** The default pause between page requests. */
    public static final int DEFAULT_PAUSE_BETWEEN_PAGES = 15;

    /**
     * Pages to fetch per pair, reloaded by loadSearchDepth at each StartGathering; it sizes every
     * PageTracker and weighs 100 progress units per page.
     */
    private int searchDepth;
    /**
     * Cap on concurrent workers and on total pooled connections; startWorkers launches no more
     * than this many at once.
     */
    private int maxConnex;
    private int retryCount;
    private boolean niceToSearchEngines;
    private int pauseBetweenPages;
    private int pauseBetweenPagesStart;

    private JPanel progressPanel;

    /** Used to track the current pages we are searching for */
    private HashMap pageTrackers;
    /** Set when the user stops the gathering. */
    private boolean stopping = false;
    /** Controls if gathering is paused. */
    private boolean paused = false;

    private StartAction startAction;
    private StartGatheringAction startAllAction;
    private StartGatheringAction startOneSEQAction;
    private StartGatheringAction startOneSEAllQAction;
    private StartRemainingAction startRemainingAction;
    private StopAction stopAction;
    private PauseAction pauseAction;

    private UserInterface ui = null;
    private StatusLabelHandler statusCallback = null;
    private JProgressBar progressBar = null;
    /**
     * Progress units banked by workers that have stopped, searchDepth * 100 each; WorkerReadData
     * adds the live workers' share on top.
     */
    private int progress;

    private final ResourceBundle bundle;
    private final Logger logger;

    private final QueryDatabase resultStore;
    private final Project project;
    private final Reporter reporter;

    private ProjectSelector toolbarController;
    private JMenu menu;
    private JToolBar toolBar;
    

    /** The URLs of the page we're representing */
    private NamedColor[] clientUrls;
    /**
     * Workers currently running, created lazily by startNextWorker; membership also separates
     * workers of the current run from ones left over after a stop.
     */
    private HashSet activeWorkers;
    /**
     * Byte counter reset to zero at each start and set through SetBytes.
     */
    private int bytes;

    /**
     * One pool shared by all workers; its per-host and total limits are recomputed whenever a
     * preference changes.
     */
    private MultiThreadedHttpConnectionManager connectionManager = null;


    public DataGatherer(QueryDatabase resultStore, Project project, Reporter reporter) {
	String className = getClass().getName();
	bundle = ResourceBundle.getBundle(className);
	logger = Logger.getLogger(className, className);
	this.reporter = reporter;
	this.resultStore = resultStore;
	this.project = project;

	pageTrackers = new HashMap();

	Preferences dgNode = Preferences.userNodeForPackage(getClass());

	// Without a stored value, maxConnex defaults to 5.
	maxConnex = dgNode.getInt(MAX_CONNEX_KEY, 5);
	niceToSearchEngines = dgNode.getBoolean(NICE_TO_SES_KEY, DEFAULT_NICE_TO_SES);
	pauseBetweenPagesStart = dgNode.getInt(PAUSE_BETWEEN_PAGES_START_KEY, DEFAULT_PAUSE_BETWEEN_PAGES_START);
	pauseBetweenPages = dgNode.getInt(PAUSE_BETWEEN_PAGES_KEY, DEFAULT_PAUSE_BETWEEN_PAGES);
	retryCount = dgNode.getInt(RETRY_KEY, DEFAULT_RETRY);
	connectionManager = new MultiThreadedHttpConnectionManager();
	connectionManager.setConnectionStaleCheckingEnabled(true);
	// In nice mode each host gets a single connection, so one engine is never queried in parallel;
	// otherwise one host may use the whole pool.
	if (niceToSearchEngines) {
	    connectionManager.setMaxConnectionsPerHost(1);
	} else {
	    connectionManager.setMaxConnectionsPerHost(maxConnex);
	}
	connectionManager.setMaxTotalConnections(maxConnex);

	// Keeps the cached settings in step with later preference edits. Retry count and search depth
	// are not handled here; the retry count stays as read at construction and the depth is
	// reloaded per run.
	dgNode.addPreferenceChangeListener(new PreferenceChangeListener() {
		public void preferenceChange(PreferenceChangeEvent ev) {
		    String key = ev.getKey();
		    String value = ev.getNewValue();
		    if (key.equals(MAX_CONNEX_KEY)) {
			// A non-numeric stored value makes Integer.parseInt throw NumberFormatException inside
			// the listener, leaving the previous value in place.
			maxConnex = Integer.parseInt(value);
		    } else if (key.equals(NICE_TO_SES_KEY)) {
			niceToSearchEngines = Boolean.valueOf(value).booleanValue();
		    } else if (key.equals(PAUSE_BETWEEN_PAGES_KEY)) {
			pauseBetweenPages = Integer.parseInt(value);
		    } else if (key.equals(PAUSE_BETWEEN_PAGES_START_KEY)) {
			pauseBetweenPagesStart = Integer.parseInt(value);
		    }
		    // Connection limits are reapplied after any key changes, not only the two keys they
		    // depend on.
		    if (niceToSearchEngines) {
			connectionManager.setMaxConnectionsPerHost(1);
		    } else {
			connectionManager.setMaxConnectionsPerHost(maxConnex);
		    }
		    connectionManager.setMaxTotalConnections(maxConnex);
		}
	    });
    }

    /**
     * It is loaded at every gather call.
     */
    private void loadSearchDepth()
    {
	// The package-level depth, default 2, is both the fallback for the project value and the value
	// used when the project flag is true.
	Preferences dgNode = Preferences.userNodeForPackage(DataGatherer.class);
	int searchDep = dgNode.getInt(DataGatherer.SEARCH_DEPTH_KEY, DataGatherer.DEFAULT_SEARCH_DEPTH);
	
	Preferences projNode = Preferences.userNodeForPackage(Project.class);
	projNode = projNode.node(project.GetName());
	int searchDepth = projNode.getInt(SearchDepthPanel.searchDepthKey, searchDep);
	boolean useSearchDepth = projNode.getBoolean(SearchDepthPanel.useSearchDepthKey, SearchDepthPanel.defaultUseSearchDepth);
	// With the project flag false the project's own depth is used, e.g. global 2 and project 5
	// give 5; with the flag true the global 2 is used.
	if (useSearchDepth == false)
	    this.searchDepth = searchDepth;
	else
	    this.searchDepth = searchDep;
    }

    /**
     * Must be called before starting with a progress bar, since the finish and tracker-refresh
     * paths dereference ui, progressPanel, menu and toolBar whenever progressBar is non-null; with
     * a null progress bar the gatherer runs headless and exits the JVM when done.
     */
    public void SetUI(UserInterface userInterface,
		      StatusLabelHandler statusCallback,
		      JProgressBar progressBar,
		      ProjectSelector toolbarController,
		      JMenu menu,
		      JToolBar toolBar,
		      JPanel progressPanel)
    {
	ui = userInterface;
	this.progressBar = progressBar;
	this.statusCallback = statusCallback;
	this.toolbarController = toolbarController;
	this.menu = menu;
	this.progressPanel = progressPanel;
	this.toolBar = toolBar;
    }

    /**
     * Each getter creates its action once and returns the same instance afterwards, so
     * setControlsEnabled can toggle exactly the actions handed to the UI.
     */
    public Action GetStartAction() {
	if(startAction == null) startAction = new StartAction(this);
	return startAction;
    }

    public Action GetStartAllAction() {
	if(startAllAction == null)
	    startAllAction = new StartGatheringAction(this, ACTION_ALL);
	return startAllAction;
    }

    public Action GetStartOneSEQAction() {
	if(startOneSEQAction == null)
	    startOneSEQAction = new StartGatheringAction(this, ACTION_ONE_SEQ);
	return startOneSEQAction;
    }

    public Action GetStartOneSEAllQAction() {
	if(startOneSEAllQAction == null)
	    startOneSEAllQAction = new StartGatheringAction(this, ACTION_ONE_SE_ALL_Q);
	return startOneSEAllQAction;
    }

    public Action GetStartRemainingAction() {
	if(startRemainingAction == null)
	    startRemainingAction = new StartRemainingAction(this);
	return startRemainingAction;
    }

    public Action GetPauseAction() {
	if(pauseAction == null) {
	    pauseAction = new PauseAction(this);
	}
	return pauseAction;
    }

    public Action GetStopAction() {
	if(stopAction == null) {
	    stopAction = new StopAction(this);
	}
	return stopAction;
    }

    /**
     * The key is engine name and query name concatenated, e.g. "A" and "q" give "Aq"; a tracker
     * must exist for that key in the current run or the lookup yields null and the call fails.
     */
    public synchronized void SetLastPage(String engineName, String queryName, int lastPage) {
	String key = engineName + queryName;
	PageTracker pageTracker = (PageTracker) pageTrackers.get(key);
	pageTracker.markRemainingPages(lastPage);
    }

    /**
     * Sums up the progress of all active workers and shows it on the progress bar.
     */
    public synchronized void WorkerReadData() {
	// cumulate the progress from all workers
	int totalWorkerProgress = progress;
	// Each live worker adds 100 units per completed page plus its in-page progress, e.g. page
	// index 1 at 40 adds 140.
	Iterator it = activeWorkers.iterator();
	while (it.hasNext()) {
	    GatherWorker worker = (GatherWorker) it.next();
	    totalWorkerProgress += worker.getPageIndex() * 100 + worker.getProgress();
	}
	final int value = totalWorkerProgress;
	if (progressBar != null) {
	    // The value is captured in a final local and applied on the event thread, so the bar never
	    // sees a later total overwritten by an earlier one computed off-thread.
	    SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
			progressBar.setValue(value);
		    }
		});
	}
    }


    public synchronized void WorkerGotPage(GatherWorker worker, int pageIndex, String pageUrl) {
	// A worker that is no longer active while not stopping belongs to an earlier run and is
	// ignored, so it cannot touch the current run's trackers.
	if (!stopping && !activeWorkers.contains(worker))
	    return;
	// The page index is logged one-based for the user, while the tracker uses the zero-based
	// index.
	Object[] urlParams = {new Integer(pageIndex+1), worker.getQueryKey(), pageUrl};
	String key = worker.getQueryKey()+worker.getQuery().GetName();
	PageTracker pageTracker = (PageTracker) pageTrackers.get(key);
	// State 1 marks the page as retrieved and posts a progress-report refresh.
	pageTracker.setPageState(pageIndex, 1);
	logger.log(Level.CONFIG, "got", urlParams);
    }
    /**
     * A worker has reported that it has stopped.
     * If it delivered statistics, they are saved to the result store; the pages
     * that were never retrieved are marked as failed.
     */

    public synchronized void WorkerStopped(GatherWorker worker, SearchStat stats[])
    {
	// Statistics are saved before the stale-worker check, so a finished worker's snapshot is
	// stored even when it comes from an earlier run; the snapshot is stamped with the current
	// Julian day.
	if (stats != null)
	{
	    logger.fine("Worker finished: " + worker.getQueryKey() + " " + worker.getQuery().GetName());
	    try {
	    JulianDay jd = new JulianDay();
		resultStore.saveSnapshot(worker.getQueryKey(), worker.getQuery(), jd.getJulianDay(), stats, worker.getUrls());
	    } catch (FileNotFoundException e) {
		logger.log(Level.SEVERE,"nosto",e);
	    }
	}
	// A worker left over from a stopped run reports after a restart: the new run's trackers and
	// workers are not its own.
	if (!stopping && !activeWorkers.contains(worker))
	    return;
	String key = worker.getQueryKey()+worker.getQuery().GetName();
	PageTracker pageTracker = (PageTracker) pageTrackers.get(key);
	final int pageCount = pageTracker.getPageCount();
	// Everything from the first still-pending page onward is marked failed; e.g. depth 3 with
	// states [1,0,0] becomes [1,2,2]. Pages already marked 3 by SetLastPage before that point are
	// left alone.
	for (int i = 0; i < pageCount; ++i) {
	    if (pageTracker.getPageState(i) == 0) {
		for (int j = i; j < pageCount; ++j) {
		    pageTracker.setPageState(j, 2);
		}
		break;
	    }
	}
	activeWorkers.remove(worker);
	// Freeing a slot first tries to launch another pending pair; gathering finishes only when none
	// could be started and no worker remains, which is skipped while stopping because StopWorkers
	// finishes on its own.
	if (stopping == false && startNextWorker() == false && activeWorkers.size() == 0) {
	    finishGathering();
	}
	// The stopped worker's full share is banked, so the bar reaches its maximum once every started
	// pair has stopped.
	progress += searchDepth * 100;
    }

    /**
     * Runs under the gatherer's lock when reached from WorkerStopped or StopWorkers; the Swing
     * work is deferred to the event thread.
     */
    private void finishGathering() {
	logger.config("done");
	if (statusCallback != null)
	    statusCallback.setCustomText(null);
	
	if (progressBar != null)
	{
	    // With a progress bar, controls are re-enabled, the bar is removed and, for a professional
	    // license, the after-update action runs on the event thread behind a wait cursor.
	    ui.FinishProgressReport();
	    SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
			setControlsEnabled(true);
			try {
			    progressPanel.remove(progressBar);
			    progressPanel.updateUI();
			} catch (Exception e) {
			    logger.log(Level.INFO, "Error removing progress bar: ", e);
			}
			if (!LicenseManager.isProfessional())
			    return;
			ui.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			runAfterUpdate(true);
			ui.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		    }
		});
	}
	else if (LicenseManager.isProfessional()) {
	    try {
		runAfterUpdate(false);
	    } catch (Throwable t) {
		logger.log(Level.SEVERE, "Unknown Exception", t);
	    }
	}
	if (progressBar == null)
	    System.exit(0);
    }
    
    /**
     * Check if the user wishes an action after every update.
     * If no template folder is found in the project folder, then
     * create one, and create a template file by default
     */
    private void runAfterUpdate(boolean ui) {
	Preferences projNode = Preferences.userNodeForPackage(Project.class);
	projNode = projNode.node(project.GetName());
	ResourceBundle bundle = ResourceBundle.getBundle(UserInterface.class.getName());
	// The localized "no action" text doubles as the stored value meaning no template is chosen;
	// comparison ignores case.
	String none = LocalizedStrings.format(bundle, "afterupdate.noaction");
	String value = projNode.get(SearchDepthPanel.templateKey, none);
	if (value.compareToIgnoreCase(none) != 0) {
	    AfterUpdateAction auAction = new AfterUpdateAction(project, bundle, reporter, resultStore, logger, value);
	    auAction.execute(ui);
	} else {
	    // With no template chosen, defaults are created and executed only when the project has no
	    // templates folder; if the folder exists, nothing runs.
	    String resultsFolder = project.GetProjectPath();
	    String templatesFolderPath = resultsFolder + "/templates/";
	    File templatesFolder = new File(templatesFolderPath);
	    if (!templatesFolder.exists() || !templatesFolder.isDirectory()) {
		AfterUpdateAction auAction = new AfterUpdateAction(project, bundle, reporter, resultStore, logger, null);
		try {
		    auAction.createTemplates();
		    auAction.execute(ui);
		} catch (Exception mue) {
		    logger.log(Level.SEVERE, LocalizedStrings.format(bundle, "template.create.error"), mue);
		}
	    }
	}
    }
    public boolean StartGathering(int workerAction)
    {
	// Depth is reloaded before any tracker is built, so trackers and progress totals use the
	// current preferences.
	loadSearchDepth();
	stopping = false;

	clientUrls = project.GetClientURLsArray();

	// create work lists
	ArrayList activeSurnames = null;
	ArrayList activeQueries = null;
	String selectedEngine = project.GetSelectedSearchEngineName();
	Query selectedQuery = project.GetSelectedQuery();
	// The engine-only and one-pair modes depend on the project's current selection; a null
	// selection leaves its list empty, which the sanity check below rejects.
	switch (workerAction) {
	case ACTION_ONE_SEQ:
	    activeSurnames = new ArrayList();
	    activeQueries = new ArrayList();
	    if (selectedEngine != null)
		activeSurnames.add(selectedEngine);
	    if (selectedQuery != null)
		activeQueries.add(selectedQuery);
	    break;
	case ACTION_ONE_SE_ALL_Q:
	    activeSurnames = new ArrayList();
	    if (selectedEngine != null)
		activeSurnames.add(selectedEngine);
	    activeQueries = project.GetQueries();
	    break;
	case ACTION_ALL:
	    activeSurnames = project.GetSearchEngineNames();
	    activeQueries = project.GetQueries();
	    break;
	case ACTION_REMAINING:
	    activeSurnames = project.GetSearchEngineNames();
	    activeQueries = project.GetQueries();
	    break;
	default: logger.log(Level.INFO,"Invalid update type!");
	}

	// do some sanity checks
	if (clientUrls.length <= 0 || activeSurnames.size() <= 0 || activeQueries.size() <= 0 ) {
	    logger.log(Level.WARNING, "noeng");
	    return false;
	}

	// set-up the page trackers
	if (workerAction != ACTION_REMAINING) {
	    createPageTrackers(activeSurnames, activeQueries);
	} else {
	    createAllPageTrackers();
	    if (pageTrackers.size() == 0) {
		JOptionPane.showMessageDialog(null,
					      LocalizedStrings.format(bundle, "uptodate"),
					      LocalizedStrings.format(bundle, "uptodate.title"),
					      JOptionPane.WARNING_MESSAGE);
		return false;
	    }
	}
	bytes = 0;
	// Callers treat true as "started" and then switch the controls to their running state.
	startWorkers();
	
	return true;
    }
    
    public void SetBytes(int val)
    {
	bytes = val;
    }
    
    public int GetBytes()
    {
	return(bytes);
    }

    /**
     * Stop requests go to every active worker, and the set is cleared so their later callbacks are
     * handled as stopping rather than as the current run.
     */
    public synchronized void StopWorkers() {
	stopping = true;
	String text = LocalizedStrings.format(bundle, "stopping");
	if (statusCallback != null)
	    statusCallback.setCustomText(text);
	for (Iterator iter = activeWorkers.iterator(); iter.hasNext();) {
	    ((GatherWorker) iter.next()).requestStop();
	}
	activeWorkers.clear();
	finishGathering();
    }

    /**
     * The status text follows the gatherer's own paused flag; the argument is forwarded to every
     * active worker.
     */
    public synchronized void PauseWorkers(boolean paused) {
        String text;
	if (this.paused) {
	    text = LocalizedStrings.format(bundle, "pause");
	} else {
	    text = LocalizedStrings.format(bundle, "gathering");
	}
	
	if (statusCallback != null) statusCallback.setCustomText(text);
	
	for (Iterator iter = activeWorkers.iterator(); iter.hasNext();) {
	    ((GatherWorker) iter.next()).setPaused(paused);
	}
    }
    
    /**
     * Builds one tracker per pair from the given lists, replacing the previous run's trackers; a
     * repeated pair keeps only its last tracker because keys collide.
     */
    private synchronized void createPageTrackers(ArrayList surnames, ArrayList queries) {
	if (pageTrackers != null)
	    pageTrackers.clear();
	SearchEngineRegistry searchEngineManager = project.GetSearchEngineManager();
	Iterator queriesIterator = queries.iterator();
	while (queriesIterator.hasNext()) {
	    Query query = (Query) queriesIterator.next();
	    Iterator surnameIterator = surnames.iterator();
	    while (surnameIterator.hasNext()) {
		String surname = (String) surnameIterator.next();
		ISearchEngine searchEngine = searchEngineManager.findEngineBySubName(surname);
		String key = surname + query.GetName();
		PageTracker pageTracker = new PageTracker(searchEngine, surname, query, searchDepth);
		pageTrackers.put(key, pageTracker);
	    }
	}
    }

    /**
     * Asks the result store whether each pair of the whole project is current; pairs with no
     * stored results count as not current and get a tracker.
     */
    private synchronized void createAllPageTrackers() {
	if (pageTrackers != null)
	    pageTrackers.clear();
	SearchEngineRegistry searchEngineManager = project.GetSearchEngineManager();
	Iterator queriesIterator = project.GetQueries().iterator();
	while (queriesIterator.hasNext()) {
	    Query query = (Query) queriesIterator.next();
	    Iterator surnameIterator = project.GetSearchEngineNames().iterator();
	    while (surnameIterator.hasNext()) {
		String surname = (String) surnameIterator.next();
		ISearchEngine searchEngine = searchEngineManager.findEngineBySubName(surname);
		boolean current;
		try {
		    current = resultStore.isCurrent(surname, query);
		} catch (FileNotFoundException ignore) {
		    // no stored results yet, so the pair is gathered
		    current = false;
		}
		if (current == false) {
		    String key = surname + query.GetName();
		    PageTracker pageTracker = new PageTracker(searchEngine, surname, query, searchDepth);
		    pageTrackers.put(key, pageTracker);
		}
	    }
	}
    }
    
    private synchronized void startWorkers() {
	logger.entering(getClass().getName(), "StartWorkers");

	// initialize the progress bar
	int pendingWorkerCount = 0;
	// Only trackers still pending count toward the bar's maximum, e.g. 3 pending pairs at depth 2
	// give 600.
	Iterator iterator = pageTrackers.values().iterator();
	while (iterator.hasNext()) {
	    PageTracker pageTracker = (PageTracker) iterator.next();
	    if (pageTracker.pending)
		++pendingWorkerCount;
	}
	int total = pendingWorkerCount * searchDepth * 100;
	if (progressBar != null) {
	    progressPanel.add(progressBar, BorderLayout.EAST);
	    progressBar.setMaximum(total);
	    progressBar.setValue(0);
	}
	progress = 0;
	
	int workersCount = 0;
	// Launches workers until maxConnex are running or no pending pair can start, e.g. in nice mode
	// with a single engine only one starts.
	while (workersCount < maxConnex && startNextWorker())
	    ++workersCount;

	logger.exiting(getClass().getName(), "StartWorkers");
    }
    
    private boolean startNextWorker()
    {
	Iterator iterator = pageTrackers.values().iterator();
	while (iterator.hasNext()) {
	    PageTracker pageTracker = (PageTracker) iterator.next();
	    // A pending pair is skipped in nice mode while its engine already has an active worker;
	    // the first eligible pair in HashMap order is taken.
	    if (pageTracker.pending &&
		!(niceToSearchEngines && isEngineActive(pageTracker.engine))) {
	    	if (activeWorkers == null)
	    	    activeWorkers = new HashSet();
	    	
		// The configured pauses apply only in nice mode; otherwise workers request pages without
		// delay.
		int ptStart = niceToSearchEngines ? pauseBetweenPagesStart : 0;
		int ptBetween = niceToSearchEngines ? pauseBetweenPages : 0;
		GatherWorker worker = new GatherWorker(this, connectionManager, logger, bundle,
						       searchDepth,
						       ptStart, ptBetween,
						       pageTracker.engine,
						       pageTracker.engineName,
						       pageTracker.query,
						       retryCount,
						       clientUrls);
	        activeWorkers.add(worker);
	        // Clearing pending ensures each pair gets at most one worker per run.
	        pageTracker.pending = false;

	        logger.fine("Active workers: " + activeWorkers.size());
	        return(true);
	    }
	}
	return(false);
    }

    /**
     * Engines are compared by identity, so two names resolving to the same engine object count as
     * one engine.
     */
    private boolean isEngineActive(ISearchEngine engine) {
    	if (activeWorkers == null)
    	    return false;
        Iterator iterator = activeWorkers.iterator();
        while (iterator.hasNext()) {
            GatherWorker worker = (GatherWorker) iterator.next();
            if (worker.getSearchEngine() == engine)
                return true;
	}
        return(false);
    }
    
    /**
     * True enables the project selector, the fixed menu and toolbar positions and all start
     * actions while disabling pause and stop; false does the reverse.
     */
    private void setControlsEnabled(boolean disabled) {
	toolbarController.setSelectorEnabled(disabled);
	menu.getItem(0).setEnabled(disabled);
	menu.getItem(1).setEnabled(disabled);
	menu.getItem(3).setEnabled(disabled);
	menu.getItem(4).setEnabled(disabled);
	toolBar.getComponentAtIndex(5).setEnabled(disabled);
	toolBar.getComponentAtIndex(6).setEnabled(disabled);
	toolBar.getComponentAtIndex(8).setEnabled(disabled);
	toolBar.getComponentAtIndex(9).setEnabled(disabled);
	if (startAction != null) startAction.setEnabled(disabled);
	if (startAllAction != null) startAllAction.setEnabled(disabled);
	if (startOneSEQAction != null) startOneSEQAction.setEnabled(disabled);
	if (startOneSEAllQAction != null) startOneSEAllQAction.setEnabled(disabled);
	if (startRemainingAction != null) startRemainingAction.setEnabled(disabled);
	if (pauseAction != null) pauseAction.setEnabled(!disabled);
	if (stopAction != null) stopAction.setEnabled(!disabled);
    }
    /**
     * Tracks the per-page outcome of one pair for the progress report; trackers are keyed by
     * engine name plus query name.
     */
    public class PageTracker {

	public ISearchEngine engine;

	public String engineName;
	public Query query;
	public boolean pending;
	/** Per page state: 0 pending, 1 retrieved, 2 failed, 3 beyond the last page. */
	private int[] pageStates;
	private int pageCount;
        
	/**
	 * This form leaves page states unallocated and the page count zero.
	 */
	PageTracker(ISearchEngine engine, String engineName, Query query) {
	    this.engine = engine;
	    this.engineName = engineName;
	    this.query = query;
	    pending = true;
	}
	PageTracker(ISearchEngine engine, String engineName, Query query, int searchDepth) {
	    this.engine = engine;
	    this.engineName = engineName;
	    this.query = query;

	    this.pageCount = searchDepth;
	    pageStates = new int[pageCount];
	    pending = true;
	}

	public int getPageCount() {
	    return pageCount;
	}

	/**
	 * Marks pages past the engine's last result as state 3, e.g. depth 5 and lastPage 2 set
	 * indices 2, 3 and 4; an index at or beyond the count changes nothing.
	 */
	public void markRemainingPages(int fromPageIndex) {
	    for (int i = fromPageIndex; i < pageCount; ++i) {
		pageStates[i] = 3;
	    }
	    refreshProgress();
	}

	public void setPageState(int pageIndex, int pageState) {
	    pageStates[pageIndex] = pageState;
	    refreshProgress();
	}

	public int getPageState(int pageIndex) {
	    return pageStates[pageIndex];
	}

	/**
	 * Each state change posts a report refresh to the event thread, only when a progress bar
	 * exists.
	 */
	private void refreshProgress() {
	    if (progressBar != null) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
			    ui.RefreshProgressReport();
			}
		    });
	    }
	}
    }

    static class StopAction extends AbstractAction
    {
	public StopAction(DataGatherer dataGatherer) {
	    gatherer = dataGatherer;
	    URL url = ClassLoader.getSystemResource("com/evdevel/awebrank/datagather/Stop.png");
	    putValue(Action.SMALL_ICON, new ImageIcon(url));
	    url = ClassLoader.getSystemResource("com/evdevel/awebrank/datagather/Stop16.png");
	    putValue("TINY_ICON", new ImageIcon(url));
	    putValue(Action.NAME, LocalizedStrings.format(gatherer.bundle, "o.t"));
	    putValue(Action.SHORT_DESCRIPTION, LocalizedStrings.format(gatherer.bundle, "o.d"));
	    // F8 stops gathering; the action starts disabled and is enabled by
	    // setControlsEnabled(false) when a run begins.
	    putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0));
	    putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_F8));
	    setEnabled(false);
	}

	public void actionPerformed(ActionEvent event) {
	    gatherer.StopWorkers();
	}
	private final DataGatherer gatherer;
    }

    static class PauseAction extends AbstractAction {
	public PauseAction(DataGatherer dataGatherer) {
	    gatherer = dataGatherer;
	    URL url = ClassLoader.getSystemResource("com/evdevel/awebrank/datagather/Pause.png");
	    putValue(Action.SMALL_ICON, new ImageIcon(url));
	    url = ClassLoader.getSystemResource("com/evdevel/awebrank/datagather/Pause16.png");
	    putValue("TINY_ICON", new ImageIcon(url));
	    putValue(Action.NAME, LocalizedStrings.format(gatherer.bundle, "p.t"));
	    putValue(Action.SHORT_DESCRIPTION, LocalizedStrings.format(gatherer.bundle, "p.d"));
	    putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
	    putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_F5));
	    setEnabled(false);
	}
        
	public void actionPerformed(ActionEvent event) {
	    // Toggling happens here, on the event thread, before the new state is passed to the
	    // workers.
	    gatherer.paused = !gatherer.paused;
	    gatherer.PauseWorkers(gatherer.paused);
	}
        
	private final DataGatherer gatherer;
    }

    static class StartRemainingAction extends AbstractAction 
    {
	public StartRemainingAction(DataGatherer dataGatherer)
	{
	    gatherer = dataGatherer;
	    putValue(Action.NAME, LocalizedStrings.format(gatherer.bundle, "update.remaining"));
	}
	
	public void actionPerformed(ActionEvent event) {
	    // Same remaining-only run as the start action, without icons or accelerator.
	    if(gatherer.StartGathering(ACTION_REMAINING)) {
                gatherer.ui.ShowErrorTab(gatherer.pageTrackers);
                gatherer.setControlsEnabled(false);
                String text = LocalizedStrings.format(gatherer.bundle, "gathering");
                if(gatherer.statusCallback != null)
                    gatherer.statusCallback.setCustomText(text);
	    }
	}
        
	private final DataGatherer gatherer;
    }

    static class StartGatheringAction extends AbstractAction
    {
	public StartGatheringAction(DataGatherer gatherer, int type) {
	    this.gatherer = gatherer;
	    actionType = ACTION_ONE_SEQ;
	    actionType = type;
	    // The label follows the type; an unknown type is only logged, and StartGathering later
	    // rejects it.
	    if(type == ACTION_ALL)
		putValue(Action.NAME, LocalizedStrings.format(gatherer.bundle, "update.all"));
	    else if(type == ACTION_ONE_SEQ)
		putValue(Action.NAME, LocalizedStrings.format(gatherer.bundle, "update.oneseq"));
	    else
		if(type == ACTION_ONE_SE_ALL_Q)
		    putValue(Action.NAME, LocalizedStrings.format(gatherer.bundle, "update.oneseallq"));
		else
		    if(type == ACTION_REMAINING)
			putValue(Action.NAME, LocalizedStrings.format(gatherer.bundle, "update.remaining"));
		    else
			gatherer.logger.log(Level.INFO, "Invalid start action type!");
	}

	public void actionPerformed(ActionEvent event) {
	    // On a successful start the error tab gets the new trackers, controls switch to running
	    // mode and the status shows the gathering text.
	    if(gatherer.StartGathering(actionType)) {
		gatherer.ui.ShowErrorTab(gatherer.pageTrackers);
		gatherer.setControlsEnabled(false);
		String text = LocalizedStrings.format(gatherer.bundle, "gathering");
		if(gatherer.statusCallback != null)
		    gatherer.statusCallback.setCustomText(text);
	    }
	}
        
	private int actionType;
	private final DataGatherer gatherer;
    }

    static class StartAction extends AbstractAction
    {
	public StartAction(DataGatherer dataGatherer) {
	    gatherer = dataGatherer;
	    
	    URL url = ClassLoader.getSystemResource("com/evdevel/awebrank/datagather/Play.png");
	    putValue(Action.SMALL_ICON, new ImageIcon(url));
	    url = ClassLoader.getSystemResource("com/evdevel/awebrank/datagather/Play16.png");
	    putValue("TINY_ICON", new ImageIcon(url));
	    putValue(Action.NAME, LocalizedStrings.format(gatherer.bundle, "s.t"));
	    putValue(Action.SHORT_DESCRIPTION, LocalizedStrings.format(gatherer.bundle, "s.d"));
	    putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0));
	    putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_F4));
	}

	public void actionPerformed(ActionEvent event) {
	    // The toolbar start (F4) gathers only pairs whose stored results are not current.
	    if(gatherer.StartGathering(ACTION_REMAINING)) {
		gatherer.ui.ShowErrorTab(gatherer.pageTrackers);
		gatherer.setControlsEnabled(false);
		String text = LocalizedStrings.format(gatherer.bundle, "gathering");
		if(gatherer.statusCallback != null)
		    gatherer.statusCallback.setCustomText(text);
	    }
	}
        
	private final DataGatherer gatherer;
    }
}
