/*
 * Holds one ranking project's selection state (chosen search engine id, keyword id, URL ids, and
 * the sets of visible keywords and search engines), saves it to and restores it from the project
 * storage preferences, and drives project loading, UI creation and switching of the active report.
 * Data edits go through Update, NotifyURLsChanged or UpdateDomain, which commit the lists to
 * GetStorage(), turn each change's action code into ChangeType flags, and dispatch a
 * DatabaseChangedEvent from the month storage's event source. SavePrefs writes each selection as a
 * count plus indexed entries, with a count of 0 meaning "everything visible", and LoadPrefs reads
 * the same keys back. The visibility getters refill an empty set with every active query or search
 * engine, so an empty set always reads back as "all".
 */
package com.evdevel.awebrank.project;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.ServerSessionHelper;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.FeatureFlags;
import com.evdevel.awebrank.Splash;
import com.evdevel.awebrank.change.ChangeType;
import com.evdevel.awebrank.core.RankingProject;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.db.MatchedURLResultSet;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.ProjectChooser;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.inputpanels.KeywordInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.SEInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.URLInputPanel;
import com.evdevel.awebrank.ui.reports.overview.OverviewReport;
import com.evdevel.awebrank.ui.reports.progress.ProgressReport;
import com.evdevel.db.MonthStorage;
import com.evdevel.db.ProgressFilter;
import com.evdevel.event.DatabaseChangedEvent;
import com.evdevel.event.DatabaseEventSource;
import com.evdevel.project.Project2;
import com.evdevel.project.ProjectStorage2;
import com.evdevel.project.ProjectTask;
import com.evdevel.ui.ReportPanel;
import com.evdevel.ui.format.ReportPanelHelper;
import com.evdevel.util.DisplayUtil;
import com.evdevel.util.IntegerUtils;

import java.awt.Color;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class Project extends Project2 implements RankingProject, DatabaseEventSource
{
  public static final int NO_TAB = 0;

  /**
   * Cleared at the end of the first Load, so the trial dialog can only appear on the first load of
   * a session.
   */
  private boolean firstLoad = true;
  private ProjectMonthStorage projectSettings;
  private ProjectStorage storage;

  private static final ReportPanelHelper reportFormat = ReportUtils.getSharedPanelHelper();
  private UserInterface userInterface;

  /**
   * Cleared by ClearURLColorHash and whenever computeColorChangeFlags sees a change that affects
   * reports.
   */
  private HashMap cachedResults;
  private boolean initialized;

  private HashMap bestPosByKey;
  private boolean autoUpdateEnabled = true;

  private boolean loaded = false;
  
  /**
   * When set, an Update call with nothing to commit still fires URL_SET for this flag and
   * DOMAIN_DATA for hasPendingUpdate, then clears both.
   */
  private boolean hasPendingRefresh;
  private boolean hasPendingUpdate;

  public static final String PAGE_RANK_MONTHS_KEY = "GetPageRankMonths";

  /**
   * Holds the selected search engine id, or -1 for none; it is saved as "LastSelectedSEID" and
   * reset by clearInvalidSelections when that engine is gone.
   */
  private int bestGooglePosition = -1;
  /**
   * Holds the selected keyword id, or -1 for none; it is saved as "LastSelectedKeyID" and reset
   * when storage no longer has that keyword.
   */
  private int bestAlexaPosition = -1;

  /**
   * Pairs a row of rank data with the storage entry it came from.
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

  /**
   * Reads the matched URLs of a single URL as a project task.
   */
  private class MatchedURLReader extends ProjectTask
  {
    private int urlId;
    private MatchedURLResultSet matchedURLs;
    /**
     * Resetting the result means getMatchedURLs returns null until read runs for the new id, never
     * the rows of the previous id.
     */
    public void setUrlId( int urlId )
    {
      this.urlId = urlId;
      this.matchedURLs = null;
    }

    public MatchedURLResultSet getMatchedURLs()
    {
      return matchedURLs;
    }

    @Override
    public void read() throws SQLite.Exception
    {
      // Passes this task as the second argument of getMatchedURLs, the slot that other callers
      // fill with a ProgressFilter.
      this.matchedURLs = Project.this.GetStorage().getMatchedURLs( urlId, this );
    }

    @Override
    public String getReaderName()
    {
      return "ProjectURLReader";
    }
  }

  /**
   * Selected keyword ids, stored by reference through SetSelectedKeys; clearInvalidSelections may
   * remove an entry from it.
   */
  private Vector observers;
  /**
   * Selected URL ids, created lazily by GetSelectedURLIds and replaced by a copy in
   * SetSelectedURLIds.
   */
  private Vector cachedDays;
  /**
   * Visible search engine ids as Integers; an empty set is refilled with all engines on the next
   * read.
   */
  private HashSet pendingKeys;
  /**
   * Visible keyword ids as Integers; an empty vector is refilled with all active query ids on the
   * next read.
   */
  private Vector pendingDomains;
  private String lastProjectName = null;

  /**
   * Value key of a search engine id and a keyword id; equals compares both ids, and hashCode
   * hashes the toString text, so equal keys always hash alike, e.g. engine 3 and key 7 both give
   * "[SE 3] : [Key 7]".
   */
  public static class SearchEngineKey
  {
    public int searchEngineId = -1;
    public int keyId = -1;

    public SearchEngineKey( int aSearchEngineId, int aKeyId )
    {
      this.searchEngineId = aSearchEngineId;
      this.keyId = aKeyId;
    }

    @Override
    public boolean equals( Object other )
    {
      if ( !( other instanceof SearchEngineKey ) )
        return false;
      SearchEngineKey verify = ( SearchEngineKey ) other;
      return searchEngineId == verify.searchEngineId && keyId == verify.keyId;
    }

    @Override
    public int hashCode()
    {
      return toString().hashCode();
    }

    @Override
    public String toString()
    {
      return "[SE " + searchEngineId + "] : [Key " + keyId + "]";
    }
  }

  @Override
  public void SavePrefs()
  {
    // Nothing is saved before the project has loaded or while it has no storage; without a UI only
    // pending preferences are flushed.
    if( !loaded )
      return;

    if( storage == null )
      return;

    if( !Application.ShowUI() )
    {
      this.storage.flushPrefs();
      return;
    }

    // The keyword selection goes under "LastSelectedKeyID" and the engine selection under
    // "LastSelectedSEID", matching the reads in LoadPrefs.
    this.storage.setIntPref( "LastSelectedKeyID", this.bestAlexaPosition );
    this.storage.setIntPref( "LastSelectedSEID", this.bestGooglePosition );

    int activeReportId = getActiveReportIndex();

    // Only a progress report is remembered as the last report; any other active report stores the
    // default report index instead.
    if( !( reportManager.getActiveReport() instanceof ProgressReport ) )
    {
      activeReportId = reportManager.getDefaultReportIndex();
    }

    storage.setIntPref( "LastSelectedReport", activeReportId );

    storage.setBooleanPref( "URLInputPanelExpandStatus", URLInputPanel.getInstance( this ).isExpandAll() );

    // Saved as a count followed by "SelectedURLId0" to "SelectedURLIdN-1"; with no selected URL
    // neither the count nor any entry is written.
    Vector urlIds = this.GetSelectedURLIds();
    int size = urlIds.size();
    if( size > 0 )
    {
      this.storage.setIntPref( "NumberOfSelectedURLIds", size );
      for( int i = 0; i < size; i++ )
      {
        int id = ( ( Integer ) urlIds.get( i ) ).intValue();
        this.storage.setIntPref( "SelectedURLId" + i, id );
      }
    }

    // This getter fills an empty visibility list with all active queries first, so size is the
    // real number of visible keywords.
    Vector keys = GetSelectedKeysVisibility( null );
    size = keys.size();

    Collection activeKeys = GetActiveQueriesIDs( null );
    // A count of 0 stands for "all active keywords visible"; for example 5 visible out of 5 active
    // stores 0, and LoadPrefs then rebuilds the list from the active queries.
    if( null != activeKeys && size == activeKeys.size() )
    {
      this.storage.setIntPref( "NumberOfSelectedKeysVisibilityIds", 0 );
    }
    else if( size > 0 )
    {
      this.storage.setIntPref( "NumberOfSelectedKeysVisibilityIds", size );
      for( int i = 0; i < size; i++ )
      {
        int id = ( ( Integer ) keys.get( i ) ).intValue();
        this.storage.setIntPref( "KeyVisId" + i, id );
      }
    }

    HashSet visibleSEs = GetSelectedSEsVisibility( null );
    size = visibleSEs.size();

    // Same shorthand for search engines: when every engine returned by GetValues("1") is visible,
    // 0 is stored instead of the ids.
    Collection searchEngines = GetStorage().getSearchEngineTable( null ).GetValues( "1" );
    if( ( null != searchEngines ) && ( size == searchEngines.size() ) )
      this.storage.setIntPref( "NumberOfSelectedSEsVisibilityIds", 0 );
    else if ( size > 0 )
    {
      this.storage.setIntPref( "NumberOfSelectedSEsVisibilityIds", size );
      int i = 0;
      // HashSet iteration order is not defined, so the index given to each "SEVisId" entry is
      // arbitrary; LoadPrefs reads them back into a set, so order does not matter.
      for ( Iterator iterator = visibleSEs.iterator(); iterator.hasNext(); i++ )
      {
        int id = ( ( Integer ) iterator.next() ).intValue();
        this.storage.setIntPref( "SEVisId" + i, id );
      }
    }

    // Each report panel writes its own preferences before the single flush at the end.
    Vector reportPanels = getReportPanels();
    for( int i = 0; i < reportPanels.size(); i++ )
    {
      ReportPanel panel = ( ReportPanel ) reportPanels.get( i );
      panel.savePrefs();
    }

    this.storage.flushPrefs();
  }

  /**
   * Expects storage to be set, since it is read without a null check; it undoes SavePrefs,
   * treating a missing or non-positive count as "use the default".
   */
  public void LoadPrefs()
  {
    this.bestAlexaPosition = this.storage.getIntPref( "LastSelectedKeyID", -1 );
    this.bestGooglePosition = this.storage.getIntPref( "LastSelectedSEID", -1 );
    int size = this.storage.getIntPref( "NumberOfSelectedURLIds", -1 );
    // Stored ids are appended to the live selection vector rather than replacing it.
    Vector urlIds = this.GetSelectedURLIds();
    if( size > 0 )
    {
      for( int i = 0; i < size; i++ )
      {
        int id = this.storage.getIntPref( "SelectedURLId" + i, -1 );
        // An entry missing from the preferences reads as -1 and is skipped, so a short list leaves
        // no placeholder ids.
        if( id != -1 )
          urlIds.add( IntegerUtils.valueOf( id ) );
      }
    }
    else
    {
      // With no saved URL selection, the first URL under the domains in URL panel order is
      // selected, or none if no domain has a URL.
      Integer id = this.findFirstSecondaryKey( null );
      if (id != null)
        urlIds.add(id);
    }

    // The list is emptied before reloading, so loading twice does not duplicate ids.
    if( this.pendingDomains == null )
      this.pendingDomains = new Vector();
    else
      this.pendingDomains.clear();

    size = this.storage.getIntPref( "NumberOfSelectedKeysVisibilityIds", -1 );
    if( size > 0 )
    {
      for( int i = 0; i < size; i++ )
      {
        int id = this.storage.getIntPref( "KeyVisId" + i, -1 );
        if( id != -1 )
          this.pendingDomains.add( IntegerUtils.valueOf( id ) );
      }
    }
    else
    {
      // A stored count of 0, the "all" shorthand, or no stored count, makes every active query
      // visible.
      ArrayList keys = this.GetActiveQueriesIDs( null );
      if( null != keys )
        this.pendingDomains.addAll( keys );
    }

    if( this.pendingKeys == null )
      this.pendingKeys = new HashSet();
    else
      this.pendingKeys.clear();

    size = this.storage.getIntPref( "NumberOfSelectedSEsVisibilityIds", -1 );
    if( size > 0 )
    {
      for( int i = 0; i < size; i++ )
      {
        int id = this.storage.getIntPref( "SEVisId" + i, -1 );
        if( id != -1 )
          this.pendingKeys.add( IntegerUtils.valueOf( id ) );
      }
    }
    else
    {
      Collection se = GetSearchEngines( null ).GetValues( "1" );
      if( null != se )
      {
        Iterator keyIter = se.iterator();
        while( keyIter.hasNext() )
        {
          String searchEngineIdString = ( String ) keyIter.next();
          // The engine table stores ids as strings, so each one is parsed to an Integer to match
          // the ids saved by SavePrefs.
          this.pendingKeys.add( IntegerUtils.parse(searchEngineIdString) );
        }        
      }
    }
  }

  /**
   * Returns the first URL id found under the domains, taken in URL panel order.
   */
  private Integer findFirstSecondaryKey(ProgressFilter filter)
  {
    Integer result = null;
    
    // Collect the domain values and sort them as the URL panel does.
    ArrayList values = new ArrayList();
    Set domains = GetStorage().getDomainTable(filter).GetKeys();
    for (Iterator i = domains.iterator(); i.hasNext();)
    {
      String domain = (String) i.next();
      DomainValue value = (DomainValue) GetStorage().getDomainTable(filter).GetValue(domain);
      values.add(value);
    }
    
    // Sorting the way the URL input panel does makes the chosen URL the first one the user sees in
    // that panel.
    URLInputPanel.sortPages(values, this);
    
    for (Iterator i = values.iterator(); i.hasNext();)
    {
      DomainValue value = (DomainValue) i.next();
      if (value == null)
      {
        continue;
      }

      Integer id = IntegerUtils.valueOf( value.GetId() );
      Collection urlIds = GetStorage().getPageTable(filter).GetSecondaryKeys(id);
      if (urlIds != null && urlIds.size() > 0)
      {
        // Takes whichever id comes first in that collection's iteration; the loop then stops at
        // the first domain that has any URL.
        result = (Integer) urlIds.iterator().next();
      }

      if (result != null)
      {
        break;
      }
    }
    
    return result;
  }

  @Override
  public JFrame GetUIFrame()
  {
    // Null until SetUI has created the interface; after that it returns the shared main frame.
    if( userInterface == null )
      return null;
    else
      return UserInterface.getMainFrame();
  }

  @Override
  public MonthStorage GetMonthStorage()
  {
    return projectSettings;
  }
  
  @Override
  public ProjectStorage2 GetProjectStorage()
  {
    return storage;
  }

  public void SetSelectedSEID( int selectedSEID )
  {
    this.bestGooglePosition = selectedSEID;
  }

  public void SetSelectedKeyID( int selectedKeyID )
  {
    this.bestAlexaPosition = selectedKeyID;
  }

  public void SetSelectedKeys( Vector vector )
  {
    // Keeps the caller's vector itself, so later edits by either side, including removals in
    // clearInvalidSelections, are shared.
    this.observers = vector;
  }

  public Vector GetSelectedKeysVisibility( ProgressFilter filter )
  {
    if( this.pendingDomains == null )
      this.pendingDomains = new Vector();

    // An empty list is treated as "no choice yet" and filled with every active query id, so an
    // explicitly empty visibility cannot be kept.
    if( this.pendingDomains.size() == 0 )
    {
      ArrayList keys = this.GetActiveQueriesIDs( filter );
      if( null != keys )
        this.pendingDomains.addAll( keys );
    }

    return this.pendingDomains;
  }

  public HashSet GetSelectedSEsVisibility( ProgressFilter filter )
  {
    if( this.pendingKeys == null )
      this.pendingKeys = new HashSet();

    if( this.pendingKeys.size() == 0 )
    {
      Collection se = GetSearchEngines( filter ).GetValues( "1" );
      if( null != se )
      {
        Iterator keyIter = se.iterator();
        while( keyIter.hasNext() )
        {
          String searchEngineIdString = ( String ) keyIter.next();
          this.pendingKeys.add( IntegerUtils.parse(searchEngineIdString) );
        }        
      }
    }

    return this.pendingKeys;
  }

  public void SetSelectedKeysVisibility( Vector visibility )
  {
    // The existing vector is refilled rather than replaced, so a list returned earlier by
    // GetSelectedKeysVisibility sees the new contents.
    if( this.pendingDomains == null )
      this.pendingDomains = new Vector();
    else
      this.pendingDomains.clear();

    if( null != visibility )
      this.pendingDomains.addAll( visibility );
  }

  public void SetSelectedSEsVisibility( HashSet visibility )
  {
    // Refills the same set in place, so a set returned earlier by GetSelectedSEsVisibility sees
    // the change; null leaves it empty, which later reads as "all engines".
    if( this.pendingKeys == null )
      this.pendingKeys = new HashSet();
    else
      this.pendingKeys.clear();

    if( null != visibility )
      this.pendingKeys.addAll( visibility );
  }

  public Vector GetSelectedKeys()
  {
    return this.observers;
  }

  public void SetSelectedURLIds( Vector urlIds )
  {
    this.cachedDays = new Vector( urlIds );
  }

  public int GetSelectedSEID()
  {
    return this.bestGooglePosition;
  }

  public int GetSelectedKeyID()
  {
    return this.bestAlexaPosition;
  }

  public Vector GetSelectedURLIds()
  {
    // Returns the live vector, so callers such as LoadPrefs add to the selection directly.
    if( this.cachedDays == null )
      this.cachedDays = new Vector();
    return this.cachedDays;
  }

  @Override
  public void Load( boolean forceUpgrade, boolean caughtError ) throws ConfigurationException
  {
    // Marks the project as loading and loads its data; setup, the remote session and the dialogs
    // run only when no error was caught, while date templates are loaded in every case.
    AbstractApplication.log( Level.CONFIG, "--------------------------------------------------------------------" + "Loaded project " + currentProjectName );

    setLoadingState( true );

    loadProjectData( forceUpgrade, caughtError );

    if( !caughtError )
    {
      initializeProject();
      onProjectLoaded( forceUpgrade, caughtError );

      if( AbstractApplication.IsRemoteDatabaseAccess() )
      {
        // Remote database access starts a new server session if none is active and refreshes the
        // current one otherwise.
        if( ! ServerSessionHelper.isSessionActive() )
          Application.GetStorage().startRemoteSession();
        else
          Application.GetStorage().refreshRemoteSession();
      }
      else if( FeatureFlags.isTrial() && this.userInterface != null && this.firstLoad )
      {
        userInterface.ShowTrialDialog();
      }
      maybeShowLoadAssistant();
    }
    GetDefaultMultipleSelectDateTemplates();
    GetStorage().loadDateTemplates();
    if ( this.firstLoad )
      this.firstLoad = false;
  }

  @Override
  public boolean TryLoadProject( boolean forceUpgrade ) throws ConfigurationException
  {
    ProjectChooser dialog = (ProjectChooser) GetProjectChooserDialog();
    String projectName = null;
    boolean defaultProject = false;

    // When the chooser is not shown, the last opened project is used; a cancel returns false, and
    // "create new" opens the step-by-step wizard without loading anything.
    if( !dialog.ShowDialog( true, true ) )
    {
      projectName = Application.GetApplicationStorage().getLastProjectName();
    }
    else if( dialog.WasCanceled() )
    {
      return false;
    }
    else if( dialog.CreateNewProject() )
    {
      defaultProject = true;
    }
    else
    {
      projectName = dialog.GetSelectedProjectName();
    }

    // Fails when the dialog was skipped and no last project name is stored.
    if( projectName == null && defaultProject == false )
    {
      return false;
    }

    if( projectName == null )
    {
      // This is for a project that doesn't exist.
      UserInterface.ShowNewProjectStepByStep();
    }
    else
    {
      this.currentProjectName = projectName;

      if( userInterface != null )
      {
        userInterface.ChangeProjectSelection( currentProjectName, Application.GetStorage().getProjectList( null ), false );
      }

      // defaultProject is always false on this branch, so Load runs its full setup.
      Load( forceUpgrade, defaultProject );
    }

    return true;
  }

  public int GetPreviouslySelectedNonRemovableTab()
  {
    return this.previouslySelectedTab;
  }
  
  /**
   * Updated by applyActiveReport only for report indices up to 5.
   */
  public int previouslySelectedTab;

  /**
   * Sets the active report, given its index
   */
  @Override
  public void SetActiveReportAt( final int reportIndex )
  {
    // Report switching touches Swing components, so a call from another thread is queued onto the
    // event dispatch thread.
    if ( EventQueue.isDispatchThread() )
      applyActiveReport( reportIndex );
    else
      SwingUtilities.invokeLater( new Runnable() 
      {
        public void run()
        {
          applyActiveReport( reportIndex );
    
        }
      } );

  }

  private final void applyActiveReport( int reportIndex )
  {
    // Only indices up to 5 are recorded as the previous tab; for example index 3 is kept, index 8
    // leaves the old value.
    if ( reportIndex <= 5 )
      previouslySelectedTab = reportIndex;
    boolean check = false;
    Vector reportPanels = getReportPanels();
    // An index that no report panel reports as its own is ignored, and so is one the report
    // manager has no report for.
    for( int i = 0; i < reportPanels.size(); i++ )
    {
      ReportPanel panel = ( ReportPanel ) reportPanels.get( i );
      if( panel.getReportIndex() == reportIndex )
      {
        check = true;
        break;    
      }
    }
    if ( !check )
      return;
    ReportPanel report = reportManager.getReport( reportIndex );
    if( report == null )
    {
      return;
    }
    // The overview report turns off swapping on both search engine panels and both keyword panels;
    // every other report turns it back on.
    if ( report instanceof OverviewReport )
    {
      SEInputPanel.getDefault( this ).setSwapEnabled( false );
      SEInputPanel.getMultiSelect( this).setSwapEnabled( false );
      KeywordInputPanel.getInstance( this ).setSwapEnabled( false );
      KeywordInputPanel.getSecondaryInstance( this ).setSwapEnabled( false );
    }
    else
    {
      SEInputPanel.getDefault( this ).setSwapEnabled( true );
      SEInputPanel.getMultiSelect( this).setSwapEnabled( true );
      KeywordInputPanel.getInstance( this ).setSwapEnabled( true );
      KeywordInputPanel.getSecondaryInstance( this ).setSwapEnabled( true );    
    }
    AbstractApplication.log( Level.CONFIG, "Set " + reportManager.getReport(reportIndex).getTitle() + " as " + "active report (index " + reportIndex + ") in project " + currentProjectName );
    reportManager.setActiveReport( reportIndex );
    ReportPanel activeReport = reportManager.getActiveReport();
    if( null != activeReport )
    {
      AbstractApplication.log( Level.FINE, "Active report is now: " + activeReport.getTitle() );
      // The left pane is replaced only when the new active report provides a left component;
      // otherwise the current one stays.
      if( null == activeReport.getLeftComponent() )
        return;

      userInterface.SetLeftComponent( activeReport.getLeftComponent() );
    }
    else
    {
      AbstractApplication.log( Level.FINE, "Cannot set active report." );
    }
  }

  public void SetUserInterface()
  {
    // In direct mode the UI is built and shown on the calling thread; otherwise it is built on the
    // event thread while this thread waits.
    if ( DisplayUtil.isDirectMode() )
    {
      SetUI();
      showMainWindow();
    }
    else
      try
      {
        SwingUtilities.invokeAndWait( new Runnable()
        {
          public void run()
          {
            SetUI();
          }
        } );
      }
      catch( Throwable e )
      {
        // fall back to creating the UI on the current thread
        SetUI();
      }
  }

  public void SetUI()
  {
    // The interface is rebuilt when autoUpdateEnabled is true or when no UI exists yet.
    if ( autoUpdateEnabled || getCurrentUI() == null)
    {
      userInterface = UserInterface.GetInstance( this );
      userInterface.CreateUserInterface();

      userInterface.setChangeListener();
    }
  }
  
  private void showMainWindow()
  {
    if ( DisplayUtil.isDirectMode() )
    {
      userInterface.ShowMainFrame();
      userInterface.waitForToolBarPaint();
      Splash.HideSplash();
    }
  }
  
  private void showMainFrameAndHideSplash()
  {
    // Direct mode already showed the frame and hid the splash in showMainWindow, so this does
    // nothing there.
    if( this.userInterface == null )
    {
      return;
    }
    if ( DisplayUtil.isDirectMode() )
      return;
    if( EventQueue.isDispatchThread() )
    {
      this.userInterface.ShowMainFrame();
      Splash.HideSplash();
    }
    else
    {
      SwingUtilities.invokeLater( new Runnable()
      {
        public void run()
        {
          Splash.HideSplash();
          Project.this.userInterface.ShowMainFrame();
        }
      } );
    }
  }

  public boolean SetProjectName( String projectName )
  {
    // Short form with the defaults false, false, true, false; the two-argument form below passes
    // force as the second flag.
    return SetProjectName( projectName, false, false, true, false );
  }
  
  public void ResetUpdateTodayStatus()
  {
    // Writes "0" to "FullUpdateToday" in the storage of currentProject, which must be a Project
    // for the cast to succeed.
    Project p = (Project) currentProject;
    p.GetStorage().setProperty( "FullUpdateToday", "0" );
  }
  
  public boolean SetProjectName( String projectName, boolean force )
  {
    return SetProjectName( projectName, false, force, true, false );
  }

  public boolean Update( ArrayList pages, ArrayList pageRanks,
      ArrayList queries, boolean rebuildReferralUrls, boolean rebuildSources
      )
  {
    // Returns false without committing while an update is running, so callers must check the
    // result.
    if( UpdateIsRunning() )
    {
      return false;
    }

    // With nothing to commit, only flags left pending are fired; the result is true only if one of
    // them was set.
    if( ( pages == null || pages.size() == 0 ) &&
        ( pageRanks == null || pageRanks.size() == 0 ) &&
        ( queries == null || queries.size() == 0)
        && ! rebuildReferralUrls && ! rebuildSources 
        )
    {
      ChangeType changeType = new ChangeType( 0 );
      if ( hasPendingRefresh )
      {
        changeType.add( ChangeType.URL_SET );
      }
      if ( hasPendingUpdate )
      {
        changeType.add( ChangeType.DOMAIN_DATA );
      }
      if ( hasPendingRefresh || hasPendingUpdate )
      {
        hasPendingUpdate = false;
        hasPendingRefresh = false;
        fireDatabaseChanged( changeType );
        return true;
      }

      return false;
    }

    // Commits first so listeners read the new data; pageRanks feed computeDomainFlags and pages
    // feed computeRefreshFlags, and the flags from all three helpers add up in one ChangeType.
    handleStorageChanges( GetStorage().commitChanges( pages, pageRanks, queries, rebuildReferralUrls ) );

    ChangeType changeType = computeDomainFlags( pageRanks, new ChangeType( 0 ) );
    changeType = computeRefreshFlags( pages, changeType );
    changeType = computeColorChangeFlags( queries, changeType );
    
    if ( rebuildReferralUrls )
      changeType.add( ChangeType.URL_DATA );
    if ( rebuildSources )
      changeType.add( ChangeType.SOURCES );
    
    fireDatabaseChanged( changeType );
    return true;
  }
  
  private void fireDatabaseChanged( ChangeType changeType )
  {
    // Selections pointing at deleted engines or keywords are cleared before the event, so
    // listeners never see a stale id.
    clearInvalidSelections();
    dispatchEvent( new DatabaseChangedEvent( projectSettings.getEventSource(), changeType ) );
  }
  
  private void clearInvalidSelections()
  {
    Collection searchEngines = GetSearchEngines( null ).GetValues( "1" );
    String str = Integer.toString( bestGooglePosition );
    // Engine ids are kept as strings in the table values, hence the string compare; a missing
    // table also clears the selection.
    if( null == searchEngines || !searchEngines.contains( str ) )
    {
      bestGooglePosition = -1;
    }
    if( GetStorage().getKeyword( bestAlexaPosition ) == null )
    {
      if ( observers != null )
        for ( Iterator iterator = observers.iterator(); iterator.hasNext(); )
        {
          Object nextObj = iterator.next();
          int intObj = ( ( Integer ) nextObj ).intValue();
          // Only the first matching entry is removed, and the loop stops at once, so the iterator
          // is not used after the removal.
          if ( intObj == bestAlexaPosition )
          {
            observers.remove( nextObj );
            break;
          }
        }
      bestAlexaPosition = -1;
    }
  }

  private ChangeType computeRefreshFlags( ArrayList pageRanks, ChangeType changeType )
  {
   if( changeType == null )
      changeType = new ChangeType( 0 );
   
    boolean fullUpdateChanged = false;
    
    // A non-empty list always adds SOURCES; actions 0, 3 and 5 also reset the full-update-today
    // flag, at most once per call.
    if( pageRanks != null && pageRanks.size() > 0 )
    {
      for ( Iterator iterator = pageRanks.iterator(); iterator.hasNext(); )
      {
        DomainChange change = ( DomainChange ) iterator.next();
        switch ( change.action )
        {
        case 0:
        case 3:
        case 5:
          fullUpdateChanged = true;
          break;
        default:
          //do nothing
        }
      }
   
      if ( pageRanks.size() > 0 )
        changeType.add( ChangeType.SOURCES );
      
      if ( fullUpdateChanged )
      {
        ResetUpdateTodayStatus();
      }
    }
    return changeType;
  }

  private ChangeType computeDomainFlags( ArrayList pages, ChangeType changeType )
  {
    if( changeType == null )
      changeType = new ChangeType( 0 );
   
    boolean fullUpdateChanged = false;
    
    // Actions -1, 0 and 1 add DOMAIN_DATA, or DOMAIN_SET when their details hold a change with
    // action 3 or 4; actions 2 to 5 add DOMAIN_SET, other actions add DOMAIN_DATA. For example,
    // action 1 without details plus action 4 gives DOMAIN_DATA and DOMAIN_SET and no reset.
    if( pages != null && pages.size() > 0 )
    {
      for ( Iterator iterator = pages.iterator(); iterator.hasNext(); )
      {
        DomainChange change = ( DomainChange ) iterator.next();
        switch ( change.action )
        {
        case -1:
        case 0:
        case 1:
          DomainChange.QueryUpdateDetails changeDetail = change.details;
          if ( changeDetail == null )
            changeType.add( ChangeType.DOMAIN_DATA );
          else
          {
            DomainChange changeDetailChange = changeDetail.getChange();
            if ( changeDetailChange.action != 3 &&
                changeDetailChange.action != 4
                )
            {
              changeType.add( ChangeType.DOMAIN_DATA );
            }
            else
            {
              changeType.add( ChangeType.DOMAIN_SET );
            }
          }
          // Action 0 resets the daily full-update status, like actions 3 and 5 below.
          if ( change.action == 0 )
            fullUpdateChanged = true;
          break;
        case 3:
        case 5:
          fullUpdateChanged = true;
          // fall through
        case 2:
        case 4:
          changeType.add( ChangeType.DOMAIN_SET );
          break;
        default:
          changeType.add( ChangeType.DOMAIN_DATA );
        }
      }

      if ( fullUpdateChanged )
      {
        ResetUpdateTodayStatus();
      }
    }
    
    return changeType;
  }

  public void ClearURLColorHash()
  {
    cachedResults.clear();
  }
  
  private ChangeType computeColorChangeFlags( ArrayList queries, ChangeType changeType )
  {
    if( changeType == null )
      changeType = new ChangeType( 0 );
    // Action -1 adds URL_SET, and every other action adds URL_DATA; actions -1, 2, 5, 6 and 7 also
    // clear the URL caches, once after the loop.
    if( queries != null && queries.size() > 0 )
    {
      boolean reportsChanged = false;
      for ( Iterator iterator = queries.iterator(); iterator.hasNext(); )
      {
        DomainChange change = ( DomainChange ) iterator.next();
        switch ( change.action )
        {
        case -1:
          reportsChanged = true;
          changeType.add( ChangeType.URL_SET );
          break;
        case 2:
        case 5:
        case 6:
        case 7:
          reportsChanged = true;
          // fall through
        default:
          changeType.add( ChangeType.URL_DATA );
        }
      }

      if ( reportsChanged )
      {
        cachedResults.clear();
        GetStorage().clearURLCache();
      }
    }
    return changeType;
  }

  /**
   * Sets the color of every domain matched by the given URL and returns
   * the resulting domain changes.
   */
  public ArrayList UpdateProjectURLColor( String urlName, Color color, ProgressFilter filter )
  {
    // Returns null for a null URL name or color, or an unknown URL; otherwise it colors the domain
    // of every matched row and returns the changes, which are not committed here.
    if( ! ( color == null || urlName == null ) )
    {
      int urlId = GetURLID( urlName, filter );
      if( urlId == -1 )
        return null;
      MatchedURLResultSet matchedURLResultSet = GetStorage().getMatchedURLs( urlId, filter );
      ArrayList modifiedURLs = new ArrayList();
      ProjectStorage storage = GetStorage();

      int size = matchedURLResultSet.GetRowCount();

      Vector urlsRows = matchedURLResultSet.GetRows();

      for( int i = 0; i < size; i++ )
      {
        int urlsCols[] = ( int[] ) urlsRows.get( i );
        // Column 0 of each matched row holds the parent page id, used to find the page and then
        // its domain.
        int urlParentId = urlsCols[ 0 ];

        DomainPage urlParent = storage.getPageTable( filter ).GetPageForId( urlParentId );

        UpdateProjectURLColor( modifiedURLs, urlParent, color, filter );
      }
      return modifiedURLs;
    }

    return null;
  }

  public void UpdateProjectURLColor( ArrayList modifiedURLs, DomainPage urlParent, Color color, ProgressFilter filter )
  {
    DomainValue info = ( DomainValue )GetStorage().getDomainTable( filter ).GetValue( urlParent.GetDomainName() );

    // Action -1 makes computeColorChangeFlags report URL_SET and clear the URL caches when this
    // list is committed.
    DomainChange change = new DomainChange( info.GetDomain(), -1 );
    
    // The color is set on the domain value taken from the table, before any commit.
    info.SetColor( color );
    
    change.value = info;
    modifiedURLs.add( change );
  }

  public void NotifyURLsChanged( ArrayList domainChanges )
  {
    // Unlike Update, this skips the running-update check and does not clear invalid selections
    // before dispatching.
    handleStorageChanges( GetStorage().commitURLChanges( domainChanges ) );
    
    ChangeType changeType = computeColorChangeFlags( domainChanges, null );
    
    dispatchEvent( new DatabaseChangedEvent( projectSettings.getEventSource(), changeType ) );
  }

  public void UpdateDomain( DomainChange domainChanges )
  {
    // A change that arrives during a running update is dropped without notice.
    if( UpdateIsRunning() )
    {
      return;
    }

    handleStorageChanges( GetStorage().commitDomainChange( domainChanges ) );
    
    ArrayList domainChangeList = new ArrayList();
    domainChangeList.add( domainChanges );
    // The single change is wrapped in a list so it gets the same URL flags as a batch from
    // NotifyURLsChanged.
    ChangeType changeType = computeColorChangeFlags( domainChangeList, null );
    dispatchEvent( new DatabaseChangedEvent( projectSettings.getEventSource(), changeType ) );
  }

  
}
