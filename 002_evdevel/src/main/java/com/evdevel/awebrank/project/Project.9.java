package com.evdevel.awebrank.project;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.ConfigurationException;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.change.ChangeType;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.db.DomainsResultSet;
import com.evdevel.awebrank.db.FoundURL;
import com.evdevel.awebrank.db.FoundURLsResultSet;
import com.evdevel.awebrank.db.MatchedURLResultSet;
import com.evdevel.awebrank.db.PageRank;
import com.evdevel.awebrank.db.QueryResultSet;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.gatherer.DataGathererListener;
import com.evdevel.awebrank.gatherer.EngineProgressItem;
import com.evdevel.awebrank.gatherer.GathererController;
import com.evdevel.awebrank.gatherer.ProgressItem;
import com.evdevel.awebrank.gatherer.UrlProgressItem;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.progress.ProgressReport;
import com.evdevel.db.ProgressFilter;
import com.evdevel.event.DatabaseChangedEvent;
import com.evdevel.event.ProjectEventSource;
import com.evdevel.event.ProjectLoadEvent;
import com.evdevel.project.Project2;
import com.evdevel.project.ProjectGroup;
import com.evdevel.project.ProjectInformation;
import com.evdevel.project.ProjectTask;
import com.evdevel.project.UpdateNotifier;
import com.evdevel.resultset.DoubleHashtableResultSet;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.scheduler.ScheduledTask;
import com.evdevel.ui.ReportPanel;
import com.evdevel.ui.report.ReportFormatHelper;
import com.evdevel.userlogger.LogReader;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Messages;
import com.evdevel.util.UrlUtils;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

/**
 * This class contains all the actions that pertains to a single project.
 */
public class Project extends Project2 implements DataGathererListener, ProjectEventSource {

  private DataGatherer gatherer;

  private int progressPercent;

  private boolean gathering = false;

  private int pendingWorkers;

  private ArrayList pendingSearches;

  private ArrayList failedWorkers;

  private ProjectRefresher projectSettings;

  /**
   * Storage of the project data
   */
  private ProjectStorage storage;

  /**
   * Flag which shows if the first change was notified
   */
  private boolean firstChangeNotified = false;

  private static final ReportFormatHelper reportFormat = ReportUtils.getReportFormatHelper();

  private static ArrayList seKeysUpdated;

  /**
   * The update mode.
   */
  private int updateMode = 0;

  /**
   * The ui used.
   */
  private UserInterface userInterface;

  private boolean autoSave = true;

  private GathererController eventManager;

  /**
   * cached report data
   */
  private HashMap cachedResults;

  /**
   * cached domains
   */
  private HashMap cachedDomains;

  /**
   * the task used to perform updates on specified time periods
   */
  private ScheduledTask gatheringScheduler;

  /**
   * The day of the running update, -1 when no update is running
   */
  private static int updateDay = -1;

  private boolean projectLoaded;

  /**
   * Observers added by the observer pattern
   */
  private Vector observers;

  /**
   * key for selected url id
   */
  public static final String SELECTED_URL_ID_KEY = "SelectedURLId";

  /**
   * flag which shows if the application will quit when the gatherer has
   * stopped
   */
  private boolean inputPanelsInitialized = false;

  /**
   * flag which shows if a new project will be selected when the update has
   * finished
   */
  private boolean changeProjectPending = false;

  /**
   * the project to be selected when the update has finished
   */
  private String lastProjectName = null;

  /**
   * updates the progress panel
   * 
   * @param progress the progress
   */
  public void NotifyWorkerFinished(double progress, int secondsRemaining) {
    if (userInterface == null) {
      return;
    }
    boolean updateProgressBar = false;
    // Progress is cut down to whole percents, so 42.7 and 42.1 both give 42 and do not redraw the
    // title or progress bar.
    int progressValue = (int) progress;
    if (progressValue != progressPercent) {
      progressPercent = progressValue;
      updateProgressBar = true;
    }
    if (!this.eventManager.isStopped()) {
      if (updateProgressBar) {
        // the title and the progress bar only change once every percent
        userInterface.SetUIFrameTitle(progressPercent);
        userInterface.UpdateProgressBar(progressPercent);
      }
      ProgressReport.getInstance(this).updateProgress(progress,
          secondsRemaining);
    }
  }

  /**
   * Notfies worker finished with <subprogress> progress
   * 
   * @param subprogress:
   *          the subprogress that has been finished
   */
  public void NotifyWorkerFinished(ProgressItem subprogress) {
    // Once the update is stopped, results are not shown and no event is fired, but the engine item
    // is still reset so it can be reused.
    if (this.eventManager.isStopped()) {
      if (subprogress instanceof EngineProgressItem) {
        // the update was stopped; reset the engine progress item
        ((EngineProgressItem) subprogress).resetStatus();
      }
      return;
    }
    // show the final result
    this.updateResultsView(this.gatherer, subprogress);
    if (subprogress instanceof EngineProgressItem) {
      this
          .addSelectedKey(((EngineProgressItem) subprogress).getQueryId(),
              ((EngineProgressItem) subprogress).getEngine().GetID());
    }
    // notify that the first change has been done
    ChangeType changeType = null;
    // The first finished worker of an update sends a full RESULTS change and later ones send
    // RESULTS_PARTIAL. The flag is never reset in this class, so only the first worker of the
    // object's lifetime sends RESULTS.
    if (!this.firstChangeNotified) {
      changeType = new ChangeType(ChangeType.RESULTS);
      this.firstChangeNotified = true;
    } else {
      changeType = new ChangeType(ChangeType.RESULTS_PARTIAL);
    }
    this.fireEvent(new DatabaseChangedEvent(projectSettings.getSource(),
        changeType));
    // reset the engine progress item
    if (subprogress instanceof EngineProgressItem) {
      ((EngineProgressItem) subprogress).resetStatus();
    }
  }

  /**
   * makes the application quit when the gatherer has stopped
   */
  public void SetQuitUponGathererStop() {
    this.inputPanelsInitialized = true;
  }

  /**
   * @param statusCodeMask
   * @param isPartialUpdate
   */
  public void NotifyDataGathererStop(int statusCodeMask, boolean isPartialUpdate) {
    if (!Application.ShowUI()) {
      return;
    }
    // show that the frame is no longer in update state
    userInterface.SetUIFrameTitle(-1);
    // hide the progressbar
    userInterface.ShowProgressBar(false);
    ProgressReport.getInstance(this).showUpdateStatus(statusCodeMask, isPartialUpdate);
  }

  /**
   * this is called when the gatherer has stopped
   */
  public void NotifyDataGathererStop(boolean processError) {
    boolean guiApplication = Application.ShowUI();
    // set when the page gathering phase has been started; the final cleanup
    // is then left to that phase
    boolean pageGatheringStarted = false;
    // set once the update lock of the project has been released
    boolean lockReleased = false;

    // The list of failed workers is built only once per update; if the page gathering phase later
    // calls this method again, the list from the main phase is kept and the new phase's failures
    // are not added.
    try {
      // the main phase of the gatherer update has finished now
      gatherer.finishMainPhase();
      if (failedWorkers == null) {
        // create the list of failed workers (search generation errors and
        // unable to parse page errors)
        failedWorkers = new ArrayList();
        for (int i = 0; i < pendingSearches.size(); i++) {
          ProgressItem subprogress = (ProgressItem) pendingSearches.get(i);
          if (subprogress.hasFailed() || (subprogress instanceof EngineProgressItem && ((EngineProgressItem) subprogress).isParseFailed())) {
            failedWorkers.add(subprogress);
          }
        }
      }
      if (!processError) {
        // refresh the current engine selection for query
        updateResultsView(gatherer, null);
        // Results are committed, and the pending searches dropped, only in update modes 0 and 5;
        // other modes keep them for a later phase.
        if (updateMode == 0 || updateMode == 5) {
          // A partial update is not committed, so incomplete results never replace the stored
          // ones.
          if (this.areUpdatesComplete()) {
            gatherer.commitResults();
          }
          pendingSearches = null;
        }
        gatherer.release();
        if (guiApplication) {
          userInterface.SetUIFrameTitle(-1);
        }
        // The page phase is started with up to 7 threads and no explicit domain list; if it
        // starts, this method returns and the rest of the finish work runs only when that phase
        // stops.
        if (!gatherer.isFinished() && this.startGatheringForPages(7, null, false)) {
          pageGatheringStarted = true;
          return;
        }
      }

      saveUpdateStatus(1, GetID(), AbstractApplication.GetApplicationStorage());
      if (!guiApplication) {
        // command line mode. save prefs data
        SavePrefs();
      } else {
        userInterface.Enable(true, false);
        // the current report data is no longer valid
        this.cachedResults.clear();
      }
      AbstractApplication.log(Level.FINEST, "[DatabaseUpdateTask] notifying listeners of database changes");
      lockReleased = true;
      try {
        AbstractApplication.GetApplicationStorage().releaseUpdateLock(projectName);
      } catch (IOException e) {
        AbstractApplication.log(Level.INFO, "Failed to release update lock for update finish", e);
      }

      if (!processError) {
        // clear the update day information since the update has finished by now
        updateDay = -1;
        UpdateNotifier.updateFinished();
        generateCurrentReports();
        if (gatheringScheduler != null) {
          gatheringScheduler.setActive(false);
        }
      }

      UpdateNotifier.reportUpdateResult(processError, buildFailureReport());

      // A pending project switch takes priority over the change event; the new project's load
      // replaces that notification.
      if (changeProjectPending) {
        // notify the user interface that the project will be changed
        userInterface.ChangeProjectSelection(lastProjectName, null, false);
        // change the current project now
        SetProjectName(lastProjectName);
        // reset the project selection
        lastProjectName = null;
        changeProjectPending = false;
      } else {
        // notify the other listeners
        if (!this.inputPanelsInitialized) {
          fireEvent(new DatabaseChangedEvent(projectSettings.getSource(), gatherer.getChangeType()));
        }
      }
    } catch (Exception ex) {
      AbstractApplication.log(Level.INFO, "Cannot finish Update for project " + this.getName(), ex);
    } finally {
      // Cleared here as well as on success so that an error or an early exception never leaves a
      // stale update day visible through GetUpdateDay.
      updateDay = -1;
      // When page gathering was started the method returned early, and the same state is reset
      // when that phase stops and calls back into this method; resetting it here would end the
      // update while pages are still being fetched.
      if (!pageGatheringStarted) {
        if (!lockReleased) {
          try {
            AbstractApplication.GetApplicationStorage().releaseUpdateLock(projectName);
          } catch (IOException e) {
            AbstractApplication.log(Level.INFO, "Failed to release update lock for update finish", e);
          }
        }
        this.failedWorkers = null;
        this.pendingWorkers = 0;
        this.gathering = false;
        if (autoSave) {
          modified = false;
        }
        // check if we have to stop everything
        if (inputPanelsInitialized) {
          if (guiApplication) {
            userInterface.QuitApplication();
          } else {
            AbstractApplication.Exit(0);
          }
        } else {
          maybeShowUpdateEndAssistant();
        }

        if (userInterface != null) {
          userInterface.FinishedUpdatingCurrent();
        }
      }
    }

  }

  /**
   * @return the description of the failed workers, or null if none failed
   */
  private String buildFailureReport() {
    // Returns null when nothing failed; otherwise each failed item is one line giving its keyword
    // with its engine or url and the reason.
    if (failedWorkers == null || failedWorkers.size() == 0) {
      return null;
    }
    StringBuffer errorMessages = new StringBuffer();
    errorMessages.append("\n");
    errorMessages.append(Messages.getString(resources, "failed.workers"));
    errorMessages.append("\n");
    for (int i = 0; i < failedWorkers.size(); i++) {
      ProgressItem subprogress = (ProgressItem) failedWorkers.get(i);
      if (subprogress instanceof EngineProgressItem) {
        EngineProgressItem engProgress = (EngineProgressItem) subprogress;
        errorMessages.append(" - ").append(engProgress.getKeyword()).append(
            " ").append(Messages.getString(resources, "and")).append(
            " ").append(engProgress.getEngine().GetName()).append(
            " - ");
        if (engProgress.isParseFailed()) {
          errorMessages.append(ProgressReport.failedToParseText);
        } else if (engProgress.hasFailed()) {
          errorMessages.append(engProgress.getErrorMessage());
        }
      } else {
        UrlProgressItem urlProgress = (UrlProgressItem) subprogress;
        errorMessages.append(" - ").append(urlProgress.getKeyword()).append(
            " ").append(Messages.getString(resources, "and")).append(
            " ").append(urlProgress.getUrl()).append(
            " - ").append(urlProgress.getErrorMessage());
      }
      errorMessages.append("\n");
    }
    return errorMessages.toString();
  }

  /**
   * Getter for the update day
   * 
   * @return the day of the running update, -1 when no update is running
   */
  public static int GetUpdateDay() {
    return updateDay;
  }

  /**
   * Notifies observers that the database has changed
   */
  public void NotifyDatabaseChanged() {
    fireEvent(new DatabaseChangedEvent(projectSettings.getSource(),
        new ChangeType(ChangeType.DATABASE)));
  }

  /**
   * Used for notifying listeners that the chart preferences have changed
   */
  public void NotifyChartPreferencesChanged() {
    fireEvent(new DatabaseChangedEvent(projectSettings.getSource(),
        new ChangeType(ChangeType.CHART_PREFERENCES)));
  }

  /**
   * Used for notifying all (generic change)
   */
  @Override
  public void NotifyAllChanged() {
    if (userInterface != null) {
      userInterface.SetUIFrameTitle(-1);
    }
    fireEvent(new DatabaseChangedEvent(projectSettings.getSource(),
        new ChangeType(ChangeType.PROJECT
            | ChangeType.RESULTS | ChangeType.DATABASE)));
  }

  public void NotifyMultipleDateTemplatesChanged() {
    fireEvent(new DatabaseChangedEvent(projectSettings.getSource(),
        new ChangeType(ChangeType.DATE_TEMPLATES)));
  }

  /**
   * This function is called when the data gatherer got a page. It gets a
   * reference to the sub-progress which encapsulates the information about the
   * page downloaded and refreshes its row in the progress report
   * 
   * @param seProgress
   *          : progress item containing the page downloaded
   * @param progress
   *          : the progress number
   */
  public void NotifyDataGathererGotPage(final EngineProgressItem seProgress,
      double progress, int progressPercent) {
    if (userInterface != null) {
      // Page notifications that arrive after gathering has ended or been stopped are ignored so
      // rows are not redrawn.
      if (!gathering) {
        return;
      }
      // show and return now
      if (this.eventManager.isStopped()) {
        return;
      }
      ProgressReport.getInstance(this).refreshRow(seProgress);
      ProgressReport.getInstance(this).updateProgress(progress,
          progressPercent);
    }
  }

  public void NotifyWorkerSleep(final ProgressItem subprogress) {
    if (userInterface != null) {
      if (!gathering) {
        return;
      }
      // show and return now
      if (this.eventManager.isStopped()) {
        return;
      }

      ProgressReport.getInstance(this).refreshRow(subprogress);
    }
  }

  /**
   * gets called upon notification that a worker has failed
   */
  public void NotifyWorkerFailed(final ProgressItem subprogress) {
    if (userInterface != null) {
      // show and return now
      if (this.eventManager.isStopped()) {
        return;
      }
      ProgressReport.getInstance(this).refreshRow(subprogress);
    }
  }

  /**
   * This method returns the url id of the specified url. It returns -1 if an
   * error occurs, or the storage is not found
   * 
   * @param url
   *          : url to return id
   */
  public int GetURLID(String url) {
    ProjectStorage storage = GetStorage();
    if (storage == null) {
      Application.log(Level.INFO, "GetURLId - NoExecutor - NULL ProjectStorage");
      return -1;
    }
    FoundURLsResultSet foundURLs = storage.getFoundURLs();

    if (foundURLs == null) {
      Application.log(Level.INFO, "GetURLId - NoExecutor - NULL FoundURLsResultSet");
      return -1;
    }
    // Returns -1 both when the url is unknown and when storage is missing, so callers cannot tell
    // these cases apart.
    FoundURL foundURL = (FoundURL) foundURLs.GetValue(url);
    if (foundURL == null) {
      return -1;
    } else {
      return foundURL.GetID();
    }
  }

  /**
   * This method returns the url id of the specified url. It returns -1 if an
   * error occurs, or the storage is not found
   * 
   * @param url
   *          : url to return id
   */
  public int GetURLID(String url, ProgressFilter myFilter) {
    ProjectStorage storage = GetStorage();
    if (storage == null) {
      Application.log(Level.INFO, "GetURLId - Executor - NULL ProjectStorage");
      return -1;
    }
    FoundURLsResultSet foundURLs = storage.loadFoundURLs(myFilter);
    if (foundURLs == null) {
      Application.log(Level.INFO, "GetURLId - Executor - NULL FoundURLsResultSet");
      return -1;
    }
    FoundURL foundURL = (FoundURL) foundURLs.GetValue(url);
    if (foundURL == null) {
      return -1;
    } else {
      return foundURL.GetID();
    }
  }

  /**
   * This method returns the url text of the specified url id
   * 
   * @param id
   *          : url id to return text
   */
  public String GetURLText(int id, ProgressFilter myFilter) {
    DoubleHashtableResultSet foundURLs = GetStorage().loadFoundURLs(
        myFilter);
    FoundURL foundURL = (FoundURL) foundURLs.GetValueReversed(IntegerUtils
        .toInteger(id));
    if (foundURL == null) {
      return null;
    } else {
      return foundURL.GetURL();
    }
  }

  /**
   * This method returns the url text of the specified url id
   * 
   * @param id
   *          : url id to return text
   */
  public String GetURLText(DoubleHashtableResultSet foundURLs, int id) {
    if (foundURLs == null) {
      return null;
    }
    FoundURL foundURL = (FoundURL) foundURLs.GetValueReversed(IntegerUtils
        .toInteger(id));
    if (foundURL == null) {
      return null;
    } else {
      return foundURL.GetURL();
    }
  }

  /**
   * Adds a found url to the url component
   * 
   * @param url
   *          : url found
   * @return the id of the added url
   */
  public int AddURLMatched(String url, ArrayList foundQueries,
      ProjectGroup currentGroup) {
    // The url is stored first because its new id is needed to link the matching queries.
    int urlId = GetStorage().addFoundURL(url, currentGroup);
    GetStorage().addMatchingURLs(urlId, foundQueries,
        currentGroup);

    return urlId;
  }

  /**
   * stops the current gathering update
   */
  @Override
  public void StopGathering() {
    // Stopping twice is skipped so the stop side effects run only once.
    if (this.eventManager.isStopped()) {
      return;
    }
    this.StopGathering(false);
  }

  /**
   * stops the current gathering update
   */
  public void StopGathering(boolean saveData) {
    // autoSave is forced to true before the check below, so a stop always clears the modified
    // flag, whatever SetMultipleUpdateUserStop set earlier.
    this.autoSave = true;
    this.eventManager.stop(saveData);
    this.gathering = false;

    if (autoSave) {
      modified = false;
    }

    if (userInterface != null) {
      userInterface.StopMultipleUpdate();
    }
    // Cached matched urls and report data may hold results of the stopped update and are dropped
    // so later reads go back to storage.
    this.GetStorage().clearMatchedURLCache();
    // the current report data is no longer valid
    this.cachedResults.clear();
  }

  public void SetMultipleUpdateUserStop(boolean userStop) {
    autoSave = userStop;
  }

  /**
   * pauses an ongoing update
   */
  public void PauseGathering() {
    this.eventManager.pause();
  }

  /**
   * Used by the user interface for detecting if the update is paused
   * 
   * @return true if the update is paused
   */
  public boolean IsPaused() {
    return this.eventManager.isPaused();

  }

  /**
   * Add a report to this project
   * 
   * @param report
   *          the report to be added
   */
  public boolean AddReport(ReportPanel report) {
    return reports.add(report);
  }

  public boolean RemoveReport(ReportPanel report) {
    return reports.remove(report);
  }

  /**
   * Sets the project name and loads the project
   * 
   * @param name
   *          : the project name
   */
  public boolean SetProjectName(final String name, boolean forceClean,
      boolean noReset, boolean searchBackups, boolean updateDateInfo) {
    return SetProjectName(name, forceClean, false, noReset, searchBackups, updateDateInfo, true, false);
  }

  public boolean SetProjectName(final String name, boolean forceClean,
      boolean forceNoBackup, boolean noReset, boolean searchBackups, boolean updateDateInfo, boolean stateChange, boolean isWPGProject) {
    if (searchBackups) {

      ArrayList changedProjects = Application.GetApplicationStorage()
          .getChangedProjects();
      // the same project is already loaded
      if (stateChange && projectName != null && name != null
          && name.compareTo(projectName) == 0 && !forceClean && !forceNoBackup && changedProjects != null && changedProjects.size() > 0 && this.GetStorage() != null) {
        return true;
      }
      // Preferences of the current project are saved before switching, unless reset is suppressed,
      // a clean or no-backup load is forced, it is a WPG project, or a reload was requested.
      if (!noReset && !forceClean && !forceNoBackup && changedProjects != null && changedProjects.size() > 0 && !isWPGProject && stateChange && !reloadRequested) {
        SavePrefs();
      }

      // A forced clean or no-backup load closes the open storage and clears the refresher so that
      // nothing is reused from the previous load.
      if (forceClean || forceNoBackup) {
        if (projectSettings != null) {
          projectSettings.clear();
        }
        if (storage != null) {
          storage.close();
        }
      }
      // Cached report and domain data belong to the previous project and are dropped before the
      // new one loads.
      this.cachedResults.clear();
      this.cachedDomains.clear();
    }

    this.setName(name);

    // Records today's Julian day as the open date, together with the stored last update time.
    if (updateDateInfo) {
      long lastUpdate = Application.GetApplicationStorage()
          .getLastUpdate(projectName);
      int today = new JulianDay().GetJulianDay();
      ProjectInformation info = new ProjectInformation(projectName, today,
          lastUpdate);
      Application.GetApplicationStorage().saveProjectInformation(info);
    }

    ProjectResultSet res = Application.GetApplicationStorage()
        .loadProjects((ProgressFilter) null);
    if (userInterface != null) {
      userInterface.ChangeProjectSelection(name, res, true);
    }

    try {
      this.Load(searchBackups, updateDateInfo);
    } catch (ConfigurationException ex) {
      AbstractApplication.log(Level.INFO, "Failed loading project: ", ex);
      LogReader logReader = LogReader.getInstance(this.getName());
      logReader.log(2, "Failed loading project: " + ex.getMessage());
      return false;
    }
    return true;
  }

  /**
   * Sets the name of a WPG project and loads it
   * 
   * @param newName
   */
  public void SetWPGProjectName(String newName) {
    SetProjectName(newName, false, false, false, true, true, true, true);
  }

  /**
   * Sets the project to be selected when the gatherer has stopped
   */
  public void SetChangeProjectUponGathererStop(String projectToBeLoaded) {
    this.changeProjectPending = true;
    this.lastProjectName = projectToBeLoaded;
  }

  @Override
  public void PreLoad() {
    this.fireEvent(new ProjectLoadEvent(this, 0));
  }

  public static class SearchEngineKey {
    public int searchEngineId = -1;
    public int keyId = -1;

    public SearchEngineKey(int searchEngineId, int keyId) {
      this.searchEngineId = searchEngineId;
      this.keyId = keyId;
    }

    /**
     * Two keys are equal when both ids match; hashCode is taken from toString, which holds the
     * same two ids, so equal keys hash alike.
     */
    @Override
    public boolean equals(Object o) {
      if (!(o instanceof SearchEngineKey)) {
        return false;
      }
      SearchEngineKey seKey = (SearchEngineKey) o;
      return searchEngineId == seKey.searchEngineId && keyId == seKey.keyId;
    }

    @Override
    public int hashCode() {
      return toString().hashCode();
    }

    @Override
    public String toString() {
      return "[SE " + searchEngineId + "] : [Key " + keyId + "]";
    }
  }

  static class RankEntry {
    protected RankData rankData;

    protected ProjectStorage.DayKeyUrl storageEntry;

    RankEntry(RankData rd, ProjectStorage.DayKeyUrl st) {
      this.rankData = rd;
      this.storageEntry = st;
    }
  }

  /**
   * Reads the matched urls of a url from the project storage
   */
  private class MatchedURLReader extends ProjectTask {
    private int urlId;

    private MatchedURLResultSet matchedURLs;

    public void setUrlId(int urlId) {
      this.urlId = urlId;
      matchedURLs = null;
    }

    public MatchedURLResultSet getMatchedURLs() {
      return matchedURLs;
    }

    @Override
    public void execute() throws SQLite.Exception {
      matchedURLs = Project.this.GetStorage().loadMatchedURLs(urlId, this);
    }

    @Override
    public String getTaskName() {
      return "ProjectURLReader";
    }
  }

  private HashMap domainPageCache;

  private HashMap alexaPageRanks;

  /**
   * Returns the PR for the given domain or URL.
   * 
   * @param urlOrDomain
   * @param rank
   *          true for the Google page rank, false for the Alexa rank
   * @return the page rank or null if none is known
   */
  public PageRank GetPageRank(String urlOrDomain, boolean rank,
      ProgressFilter filter, HashMap cache) {
    if (urlOrDomain == null) {
      return null;
    }
    // The caller's cache also stores null, so a url known to have no rank is not looked up again.
    if (cache != null && cache.containsKey(urlOrDomain)) {
      return (PageRank) cache.get(urlOrDomain);
    }

    if (rank) {
      FoundURL f = this.GetFoundURL(urlOrDomain, filter);
      if (f != null) {
        if (cache != null) {
          cache.put(urlOrDomain, f.GetGooglePageRank());
        }
        return f.GetGooglePageRank();
      }
      // When the url is not among the found urls, the domain page cache is tried; such ranks are
      // built with -1 for both extra PageRank arguments.
      Integer rankInt = (Integer) this.domainPageCache.get(urlOrDomain);
      if (rankInt == null) {
        if (cache != null) {
          cache.put(urlOrDomain, null);
        }
        return null;
      }
      PageRank pageRank = new PageRank(rankInt, -1, -1, true);
      if (cache != null) {
        cache.put(urlOrDomain, pageRank);
      }
      return pageRank;

    } else {
      DomainValue dv;
      if ((dv = this.GetDomainForURL(urlOrDomain, filter)) != null) {
        if (cache != null) {
          cache.put(urlOrDomain, dv.GetAlexaPageRank());
        }
        return dv.GetAlexaPageRank();
      }
      Integer rankInt = (Integer) this.alexaPageRanks.get(urlOrDomain);
      if (rankInt == null) {
        if (cache != null) {
          cache.put(urlOrDomain, null);
        }
        return null;
      }
      PageRank pageRank = new PageRank(rankInt, -1, -1, false);

      if (cache != null) {
        cache.put(urlOrDomain, pageRank);
      }
      return pageRank;
    }
  }

  /**
   * Returns the FoundURL for the given url or null if searching fails
   * 
   * @param url
   * @return the found url
   */
  public FoundURL GetFoundURL(String url, ProgressFilter myFilter) {
    return (FoundURL) ((DoubleHashtableResultSet) this.GetStorage()
        .loadFoundURLs(myFilter)).GetValue(url);
  }

  /**
   * Checks the state of the Google page rank
   * 
   * @return -1 if the page rank is disabled, 1 if it is outdated or has not
   *         been fetched at all and 0 if it is up to date
   */
  public int GetPageRank() {
    if (this.GetStorage()
        .getBooleanSetting("GetPageRank", true) == false) {
      return -1;
    }
    int lastUpdate = this.GetStorage().getIntSetting("PageRankLastUpdated",
        -1);
    if (lastUpdate == -1) {
      return 1;
    } else {
      int delay = this.GetStorage().getIntSetting("GetPageRankMonths", 3);
      // Months are counted as 30 days: with the default of 3 months, a rank fetched on day 1000
      // stays up to date until day 1089, and from day 1090 it is outdated.
      if (lastUpdate + delay * 30 > new JulianDay().GetJulianDay()) {
        return 0;
      }
      return 1;
    }
  }

  /**
   * Checks the state of the Alexa rank
   * 
   * @return -1 if the Alexa rank is disabled, 1 if it is outdated or has not
   *         been fetched at all and 0 if it is up to date
   */
  public int GetAlexaPageRank() {
    // The Alexa rank is off by default, while the Google page rank check is on by default.
    if (this.GetStorage().getBooleanSetting("GetAlexaRank", false) == false) {
      return -1;
    }
    int lastUpdate = this.GetStorage().getIntSetting("AlexaRankLastUpdated",
        -1);
    if (lastUpdate == -1) {
      return 1;
    } else {
      int delay = this.GetStorage().getIntSetting("GetAlexaRankMonths", 3);
      if (lastUpdate + delay * 30 > new JulianDay().GetJulianDay()) {
        return 0;
      }
      return 1;
    }
  }

  /**
   * Returns the DomainValue with the AlexaPageRank attached or null if
   * searching fails
   * 
   * @param url
   * @return the domain of the url
   */
  public DomainValue GetDomainForURL(final String url, ProgressFilter myFilter) {
    final String url_ = UrlUtils.getDomain(url);
    if (url_ == null) { // this is an invalid url or domain
      return null;
    }
    DomainsResultSet domains = this.GetStorage().getDomains(myFilter);
    if (domains == null) {
      return null;
    }
    DomainValue dv = domains.GetDomainForString(url_);
    if (dv != null) {
      return dv;
    }

    // look the domain up through its alias
    String matchValue = (String) this.GetStorage()
        .getDomainAliases(myFilter).GetValueReversed(url_);
    if ((dv = domains.GetDomainForString(matchValue)) != null) {
      return dv;
    }

    return null;
  }

  /**
   * This function calculates the maximum priority of the queries for the
   * specified filter.
   * 
   * @param filter
   * @return the maximum priority of the queries for the specified filter
   */
  public int GetMaximumPriority(ProgressFilter filter) {
    final QueryResultSet queries = this.GetStorage().loadQueries(filter);
    // Only queries under primary key 1 are looked at; with none of them the maximum priority is 0,
    // and priorities are never below 0 in the result.
    final Collection engIDs = queries.GetSecondaryKeys(IntegerUtils.toInteger(1));
    if (engIDs == null) {
      return 0;
    }

    int pri = 0;
    for (Iterator it = engIDs.iterator(); it.hasNext();) {
      Integer keyID = (Integer) it.next();
      final Query query = (Query) queries.GetValue(IntegerUtils.toInteger(1), keyID);
      if (query.GetPriority() > pri) {
        pri = query.GetPriority();
      }
    }
    return pri;
  }

  /**
   * Starts updating the current settings in the project
   * 
   * @param engines
   *          : engines to be used for search
   * @param queries
   *          : queries used for searching
   * @param maxThreads
   *          : maxium number of threads that should be running in parallel
   * @param updateOnlyEmpty
   *          : update only empty flag
   */
  public void StartUpdateFromThread(final Collection engines, final Collection queries,
      final int maxThreads, final boolean updateOnlyEmpty) {
    // check security rights 
    if (!AbstractApplication.HasRight(6)) {
      UserInterface.showNoRightsMessage();
      return;
    }
    (new BackgroundTask() {
      @Override
      public void run() {
        // If the update cannot start, the updating flag and the interface are reset so the user
        // interface does not stay in update state.
        if (!startUpdate(engines, queries, maxThreads,
            updateOnlyEmpty)) {
          // the update could not be started
          if (userInterface != null) {
            UpdateNotifier.setUpdating(false);
            userInterface.FinishedUpdatingCurrent();
            userInterface.FinishedGeneratingCurrent();
          }
        }
      }
    }).start();
  }

  /**
   * Starts updating the Google page rank of a specified set of domains
   * 
   * @param domains
   *          : domains for which the page rank should be updated
   * @param maxThreads
   *          : maximum threads to be used
   */
  public void StartUpdatePageRankFromThread(final int maxThreads,
      final AbstractList domains) {
    // check security rights 
    if (!AbstractApplication.HasRight(6)) {
      UserInterface.showNoRightsMessage();
      return;
    }

    // A page rank update is not started while another update is running; the request is then
    // dropped without notice.
    if (!UpdateIsRunning()) {
      (new BackgroundTask() {
        @Override
        public void run() {
          startGatheringForPages(maxThreads, domains, true);
        }
      }).start();
    }
  }

  /**
   * sends a status notification to the handler if the user interface is shown
   * 
   * @param message
   */
  public void NotifyStatusHandler(String message) {
    if (userInterface != null) {
      userInterface.UpdateStatusHandler(message);
    }
  }
}
