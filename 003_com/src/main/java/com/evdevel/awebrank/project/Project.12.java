package com.evdevel.awebrank.project;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.crawl.DataGathererListener;
import com.evdevel.awebrank.crawl.RankCheck;
import com.evdevel.awebrank.crawl.RankCheckBase;
import com.evdevel.awebrank.crawl.RankJob;
import com.evdevel.awebrank.crawl.SearchScheduler;
import com.evdevel.awebrank.db.DomainRow;
import com.evdevel.awebrank.db.DomainsResultSet;
import com.evdevel.awebrank.db.FoundURL;
import com.evdevel.awebrank.db.FoundURLsResultSet;
import com.evdevel.awebrank.db.QueryResultSet;
import com.evdevel.awebrank.db.SqlStatements;
import com.evdevel.awebrank.events.DatabaseChangeInfo;
import com.evdevel.awebrank.ui.QueryComparator;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.inputpanels.SearchEngineComparator;
import com.evdevel.awebrank.ui.reports.progress.ProgressReport;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.event.DatabaseChangedEvent;
import com.evdevel.event.DatabaseChangedListener;
import com.evdevel.event.ProjectLoadEvent;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectBase;
import com.evdevel.project.ProjectDataAccess;
import com.evdevel.project.ProjectInformation;
import com.evdevel.project.ProjectUpdater;
import com.evdevel.resultset.DoubleHashtableResultSet;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.resultset.ResultSet;
import com.evdevel.settings2.ScheduleTemplate;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.userlogger.UserLogger;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import javax.swing.JOptionPane;

public class Project extends AbstractProject implements DataGathererListener, DatabaseChangedListener  {

    private MonthStorage caseStore;
    private ProjectStorage storage;
   
    private UserInterface userInterface; // may be null
    private HashMap foundUrlPages;
    private HashMap displayStrings;     
    private static int currentSeIndex = -1;
    private ScheduleTemplate gatherer;

	private boolean activeFlag = true;
    private boolean instanceIsRunning = false;

	private SearchScheduler gatherer2;
	
	private ArrayList pendingResults;
	
    
	public static final String numberOfSelectedSEsVisibilityIdsKey = "NumberOfSelectedSEsVisibilityIds";
    
    
    /**
     * Key for per-page visibility rows: search engine id plus URL id. equals and hashCode both
     * derive from the two ids, so equal keys always hash alike, e.g. (3, 17) hashes the string
     * "[SE 3] : [URL 17]".
     */
    public static class ProjectPageKey {
		public int seId = -1;
		public int urlId = -1;
		public ProjectPageKey(int s, int u){seId = s; urlId = u;}
		@Override
		public boolean equals(Object o){
			if (!(o instanceof ProjectPageKey))
				return false;
			ProjectPageKey rhs = (ProjectPageKey)o;
			return (seId == rhs.seId) &&
				   (urlId == rhs.urlId);
		}
		@Override
		public int hashCode(){return this.toString().hashCode();}
		@Override
		public String toString(){
			return "[SE " + seId + "] : [URL " + urlId + "]";
		}
	}

	
	/**
	 * Reads the URL ids matched to one URL id. getResult stays null until execute has run.
	 */
	private class ProjectURLReader extends ProjectDataAccess
	{
		private int urlId;
		private IntHashSet urlIds;

		public ProjectURLReader(int urlId) { this.urlId = urlId; }
		public IntHashSet getResult() { return urlIds; }
		@Override
		public void execute() throws SQLite.Exception
		{
			urlIds = GetStorage().getMatchedURLIdSet(urlId, this);
		}
		@Override
		public String getTitle() { return "ProjectURLReader"; }
	}

	/**
	 * Same as ProjectURLReader but for a set of ids. result stays null until execute has run.
	 */
	private class CollectionUrlReader extends ProjectDataAccess
	{
		private IntHashSet keyIds;
		private IntHashSet result;
		public CollectionUrlReader(IntHashSet keyIds) { this.keyIds = keyIds; }
		public IntHashSet getResult() {return result;}
		@Override
		public void execute() throws SQLite.Exception
		{
			result = GetStorage().getMatchedURLIdsForSet(keyIds, this);
		}
		@Override
		public String getTitle() {return "ProjectURLReaderForCollection";}
	}

	/**
	 * Builds one line per pending worker, as " - <rank name> and <query or target URL> -
	 * <status>". Returns null when pendingResults is null or empty, so callers can skip the
	 * section.
	 */
	private String describeFailedWorkers() {
		if (pendingResults==null || pendingResults.size()==0)
			return null;
		StringBuffer result = new StringBuffer();
		result.append("\n");
		result.append(LocalizedStrings.format7(resourceBundle, "failed.workers"));
		result.append("\n");
		for (int resNdx=0; resNdx < pendingResults.size(); resNdx++) {
			// Every entry that is not a RankJob is cast to RankCheck, so the list may hold only
			// those two types.
			RankCheckBase r = (RankCheckBase) pendingResults.get(resNdx);
			if (r instanceof RankJob) {
				RankJob res = (RankJob)r;
				result.append(" - ");
				result.append(res.getRankName());
				result.append(" ");
				result.append(LocalizedStrings.format7(resourceBundle, "and"));
				result.append(" ");
				result.append(res.getQuery().GetName());
				result.append(" - ");
				// A RankJob that neither aborted nor succeeded gets nothing after the final dash.
				if (res.isAborted())
					result.append(ProgressReport.failedToParseText);
				else
					if (res.isSucceeded())
						result.append(res.getStatusReport());
			}
			else {
				RankCheck res = (RankCheck)r;
				result.append(" - ");
				result.append(res.getRankName());
				result.append(" ");
				result.append(LocalizedStrings.format7(resourceBundle, "and"));
				result.append(" ");
				result.append(res.getTargetUrl());
				result.append(" - ");
				result.append(res.getStatusReport());
			}
			result.append("\n");
		}
		return result.toString();
	}

	/**
	 * Returns a static value shared by every Project instance. It starts at -1.
	 */
	public static int GetUpdateDay() {
		return currentSeIndex;
	}

	public void NotifyDatabaseChanged(){
		notifyDatabaseChanged(new DatabaseChangedEvent(caseStore.getEventSource(), 
                new DatabaseChangeInfo(DatabaseChangeInfo.CHANGE_TYPE_DATABASE)));
	}

	public void NotifyChartPreferencesChanged(){
		notifyDatabaseChanged(new DatabaseChangedEvent(caseStore.getEventSource(), 
								new DatabaseChangeInfo(DatabaseChangeInfo.CHANGE_TYPE_6)));
	}
	
	public void NotifyChartNotesPreferencesChanged(){
		notifyDatabaseChanged(new DatabaseChangedEvent(caseStore.getEventSource(), 
                new DatabaseChangeInfo(DatabaseChangeInfo.CHANGE_TYPE_7)));
	}
	
	public void NotifyMultipleDateTemplatesChanged() {
		notifyDatabaseChanged(new DatabaseChangedEvent(caseStore.getEventSource(), 
                new DatabaseChangeInfo(DatabaseChangeInfo.CHANGE_TYPE_13)));
	}
	
	@Override
	public void NotifyAllChanged(){
		if (this.userInterface != null)
			this.userInterface.SetUIFrameTitle(-1);
		
		notifyDatabaseChanged(new DatabaseChangedEvent(caseStore.getEventSource(), 
                (new DatabaseChangeInfo(
                        DatabaseChangeInfo.CHANGE_TYPE_1 | 
                        DatabaseChangeInfo.CHANGE_TYPE_9 |
                        DatabaseChangeInfo.CHANGE_TYPE_DATABASE))));
	}

	/**
	 * The first check drops notifications when there is no UI or this instance is not updating.
	 * The inner check drops late ones after a stop.
	 */
	public void NotifyDataGathererGotPage( RankJob worker, double percPps,
			int pagesPerSecond) {
		if (this.userInterface != null && instanceIsRunning)
		{
			if (gatherer2.isStopped())
				return; // ignore notifications from workers still finishing after a stop

            ProgressReport.getInstance( this ).updateJob(worker);
			ProgressReport.getInstance( this ).updateProgress(percPps, pagesPerSecond);
		}
	}

	/**
	 * Same filtering as NotifyDataGathererGotPage.
	 */
	public void NotifyWorkerSleep( RankCheckBase worker) 
	{
		if (this.userInterface != null && instanceIsRunning)
		{
			if (gatherer2.isStopped())
				return; // ignore notifications from workers still finishing after a stop
				
			ProgressReport.getInstance( this ).updateWorker(worker);
		}
	}

	/**
	 * Unlike the page and sleep notifications, this does not test instanceIsRunning, so failures
	 * are reported whenever a UI exists and the gatherer is not stopped.
	 */
	public void NotifyWorkerFailed( RankCheckBase worker )
	{
		if (this.userInterface != null)
		{
			if (gatherer2.isStopped())
				return; // ignore notifications from workers still finishing after a stop

            ProgressReport.getInstance( this ).updateWorker( worker );
		}
	}

	/**
	 * Returns -1 when storage, the URL table or the URL itself is missing.
	 */
	public int GetURLID( String urlString ) {
		
		FoundURL fu = this.GetURL( urlString );
		if ( fu == null ) {
			return -1;
		}
		else {
			return fu.GetID();	
		}
	}

	public FoundURL GetURL( String urlString ){
		return GetURL(urlString, null);
	}

	/**
	 * Loads the found-URL table on every call and looks the URL up by its text. Missing storage or
	 * table is logged at INFO and gives null.
	 */
	public FoundURL GetURL(String urlString,DatabaseAccess psExec){
		ProjectStorage ps = this.GetStorage();
		if (ps == null)
		{
			Application.log(Level.INFO,
			"GetURLId - NoExecutor - NULL ProjectStorage");
			return null;
		}
		FoundURLsResultSet rs = null;
		rs = ps.loadFoundURLs(psExec);
		if (rs == null)
		{
			Application.log(Level.INFO,
			"GetURLId - NoExecutor - NULL FoundURLsResultSet");
			return null;
		}
		FoundURL fu = ( FoundURL ) rs.GetValue( urlString );
		if ( fu == null ) {
			return null;
		}
		else {
			return fu;
		}
	}

	/**
	 * Same as the text lookup, but by id through the reverse map.
	 */
	public FoundURL GetURL(int id,DatabaseAccess psExec){
		
		ProjectStorage ps = this.GetStorage();
		if (ps == null)
		{
			Application.log(Level.INFO,
			"GetURLId - NoExecutor - NULL ProjectStorage");
			return null;
		}
		FoundURLsResultSet rs = null;
		rs = ps.loadFoundURLs(psExec);
		if (rs == null)
		{
			Application.log(Level.INFO,
			"GetURLId - NoExecutor - NULL FoundURLsResultSet");
			return null;
		}
		FoundURL fu = ( FoundURL ) rs.GetValueReversed( id );
		if ( fu == null ) {
			return null;
		}
		else {
			return fu;
		}
	}

	public int GetURLID( String urlString,DatabaseAccess psExec ){
		
		ProjectStorage ps = this.GetStorage();
		if (ps == null)
		{
			Application.log(Level.INFO,
			"GetURLId - Executor - NULL ProjectStorage");
			return -1;
		}
		FoundURLsResultSet rs = null;
		rs = ps.loadFoundURLs(psExec);
		if (rs == null)
		{
			Application.log(Level.INFO,
			"GetURLId - Executor - NULL FoundURLsResultSet");
			return -1;
		}
		FoundURL fu = ( FoundURL ) rs.GetValue( urlString );
		if ( fu == null ) {
			return -1;
		}
		else {
			return fu.GetID();	
		}
	}

	/**
	 * Expects storage to be set and loadFoundURLs to return a DoubleHashtableResultSet. None of
	 * the null checks in the GetURL overloads are done here.
	 */
	public String GetURLText( int urlID,DatabaseAccess psExec ) {
		
		DoubleHashtableResultSet rs = (DoubleHashtableResultSet)this.GetStorage().loadFoundURLs(psExec);
		FoundURL fu = ( FoundURL ) rs.GetValueReversed( urlID );
		if ( fu == null ) {
			return null;
		}
		else {
			return fu.GetURL();	
		}
	}
	
	/**
	 * These overloads reuse a table the caller already loaded, which avoids reloading it per
	 * lookup. A null table gives null.
	 */
	public String GetURLText(DoubleHashtableResultSet urlsRS, int urlId) {
		if (urlsRS == null) 
			return null;
		FoundURL fu = ( FoundURL ) urlsRS.GetValueReversed( urlId );
		if ( fu == null ) {
			return null;
		}
		else {
			return fu.GetURL();	
		}		
	}

	public FoundURL GetURL(DoubleHashtableResultSet urlsRS, int urlId) {
		if (urlsRS == null) 
			return null;
		return (FoundURL) urlsRS.GetValueReversed( urlId );
	}

	public FoundURL GetURL(DoubleHashtableResultSet urlsRS, String urlText) {
		if (urlsRS == null) 
			return null;
		return (FoundURL) urlsRS.GetValue( urlText );
	}

    /*
     * get the URL in the project; add if necessary
     */
    public int AddURLMatched(String url, ArrayList   posList, ProjectUpdater puex) 
    {
    	// The URL must be resolved to its index before the matches can be stored under it.
    	int urlIndex = GetStorage().getOrAddURL(url, puex);
    	GetStorage().addMatchingURLs(urlIndex, posList, puex);
        return urlIndex;
    }

	/**
	 * Stops the update robots
	 *
	 */
	@Override
	public void StopGathering(){
		
		// Returns early once stopped, so repeated calls do not stop the UI update or clear the
		// caches twice.
		if (this.gatherer2.isStopped()){
			return;
		}
		
		this.StopGathering(false);
	}
	
	public void StopGathering(boolean cancelled){
		
		activeFlag = true; 
		// The gatherer is stopped before the running flag is cleared. Notifications arriving in
		// between are dropped by the isStopped checks.
		this.gatherer2.stop(cancelled);
        
        this.SetInstanceIsRunning( false );

        if (activeFlag)
			active = false;
		if (this.userInterface != null)
		    this.userInterface.StopMultipleUpdate();

		// The caches are cleared last so the next run starts without the matches of this one.
		GetStorage().clearMatchedURLCache();
        
        foundUrlPages.clear(); 	
	}
        
    public void SetMultipleUpdateUserStop(boolean userStopFlag)
    {
        activeFlag = userStopFlag;
    }

	public void PauseGathering(){
		this.gatherer2.togglePause();
	}

	public boolean IsPaused(){
		return this.gatherer2.isPaused();
	}

	// register a report (for notification)
	public boolean AddReport(AbstractSettingsPanel report) { 
		return uiState.addReport(report); 
	}

	// unregister a report
	public boolean RemoveReport(AbstractSettingsPanel report) { 
		return uiState.removeReport(report); 
	}

	public boolean SetProjectName(String newName, boolean resetData, 
								  boolean skipSave, boolean recreateUI, 
								  boolean recreateMonthUI ) {

		// Forwards with resetStorage false, skipIfSame true and keepUpdateState false.
		return this.SetProjectName(newName, resetData, false, skipSave, recreateUI, recreateMonthUI, true, false );
	}
	
	/**
	 * Reloads the project under the given name, keeping the update state.
	 * 
	 * @param newName
	 */
	public void SetWPGProjectName(String newName) {
		this.SetProjectName(newName, false/*clearCaseStore*/, false/*resetStorage*/, 
				    false/*skipSave*/, true/*recreateUI*/, true/*recreateMonthUI*/,
				    true/*skipIfSame*/, true /*keepUpdateState*/ );
	}
	
	/**
	 * 
	 * @param newName
	 * @param clearCaseStore
	 * @param resetStorage
	 * @param skipSave
	 * @param recreateUI
	 * @param recreateMonthUI
	 * @param skipSettingsUpdateIfSameName - if true will do nothing if the same project is already loaded
	 * @param keepUpdateState if true, the previous project state is not saved
	 * @return false if loading the project failed
	 */
	public boolean SetProjectName(String newName, boolean clearCaseStore,
			boolean resetStorage, boolean skipSave, boolean recreateUI,
			boolean recreateMonthUI, boolean skipSettingsUpdateIfSameName,
			boolean keepUpdateState) {
		
		// Everything in this block runs before setProjectName, so the save and the resets act on
		// the project that is still loaded.
		if (recreateUI)
		{

			ArrayList projects = Application.GetApplicationStorage().getProjectList();
			// Returns true without reloading only if the same project is requested, nothing is
			// reset, the project list is non-empty and storage exists.
			if (skipSettingsUpdateIfSameName && 
					(this.projectName != null) && 
					(newName != null) &&
					(newName.compareTo(this.projectName) == 0) &&
					!clearCaseStore &&
					!resetStorage &&
					(projects != null) && (projects.size() > 0)  && this.GetStorage()!= null)
			{
				return true; // nothing to do...
			}
		
			// Saving also requires skipSettingsUpdateIfSameName and that needsRefresh is false.
			// Passing keepUpdateState true always skips it.
			if (	!skipSave &&
					!clearCaseStore && 
					!resetStorage && 
					(projects != null) && (projects.size() > 0) &&
					!keepUpdateState &&
					skipSettingsUpdateIfSameName &&
					!needsRefresh
				) 
			{
				this.SavePrefs(); // save the previous project state
			}
		
			if (clearCaseStore || resetStorage)
			{
				if (this.caseStore != null) {
					 this.caseStore.resetPreferences();
				}
				if (this.storage != null) {
					 this.storage.resetData();		
				}				
			}			
			
			this.foundUrlPages.clear();
			this.displayStrings.clear();
		}

		// sets the name of the loaded project
		this.setProjectName( newName );

        if ( recreateMonthUI )
        {
            // record the project with today's date and its update start time
            long newUpdateStartTime = Application.GetApplicationStorage().getUpdateStartTime( this.projectName );
            // Records the project under today's Julian day together with its stored update start
            // time.
            int todJulianDay = new JulianDay().GetJulianDay();
            ProjectInformation pt1 = new ProjectInformation( this.projectName, 
                                                    todJulianDay, newUpdateStartTime );
            Application.GetApplicationStorage().setProjectInformation( pt1 );
        }

		// update the project selection in the UI
		ProjectResultSet pl = Application.GetApplicationStorage().getProjects((DatabaseAccess) null );
		// The name and the UI selection are already changed when Load runs, so a false return
		// leaves them pointing at the project that failed to load.
		if (this.userInterface != null)
			this.userInterface.ChangeProjectSelection( newName, pl, true );

        try 
        {
			this.Load(recreateUI,recreateMonthUI);
        } 
        catch (ConfigurationException e) 
		{
			AbstractApplication.logException(Level.INFO, "Failed loading project: ", e);
			UserLogger.forProject(this.getProjectName())
				.logMessage(2, "Failed loading project: " + e.getMessage());
			return false;
        }

		return true;
	}

	private boolean changeProjectUponGathererStop = false;
	private String changeProjectName = null;

	public void SetChangeProjectUponGathererStop(String name)
	{
		// Records the project to switch to. The flag stays set until something resets it.
		changeProjectUponGathererStop = true;
		changeProjectName = name;
	}

	@Override
	public void PreLoad()
	{
		// Tells listeners a load is starting, with 0 as the event value.
		notifyProjectLoadListeners( new ProjectLoadEvent(this, 0));
		
	}

	public HashtableResultSet GetSearchEngines(DatabaseAccess psExec){
		return this.GetStorage().getSearchEngines(psExec);
	}
	
	public QueryComparator GetQueryComparator() {
		ProjectBase settings = this.GetStorage();
		// Defaults to column 0, ascending, when no preference is stored.
		int selIndex = settings.getIntPreference("keywords.crit", 0);
		boolean ascending = settings.getBooleanPreference("keywords.order", true);
		QueryComparator comp = new QueryComparator();
		comp.setAscending(ascending);
		comp.setSortColumn(selIndex);
		return comp;
	}

	public SearchEngineComparator GetSEComparator() {
		ProjectBase settings = this.GetStorage();
		// Defaults to column 5, ascending. The comparator sorts the application-wide search engine
		// list, not this project's.
		int selIndex = settings.getIntPreference("SearchEngineSelection.SortByColumn", 5);
		boolean ascending = settings.getBooleanPreference("SearchEngineSelection.SortOrder", true);
		SearchEngineComparator comp = new SearchEngineComparator();
		comp.setResultSet( 	Application.GetStorage().getSearchEngines());
		comp.setAscending(ascending);
		comp.setSortColumn(selIndex);
		return comp;
	}

	public QueryResultSet GetQueries(DatabaseAccess psExec){
		return GetStorage().getQueries(psExec);
	}

	public DomainsResultSet GetDomains(DatabaseAccess psExec){
		
		return GetStorage().getDomains(psExec);
	}

	@Override
	public boolean IsInstanceUpdateRunning(){
		return this.instanceIsRunning;
	}

	public boolean GetUpdateIsRunning(){
		// The local flag is checked first. Otherwise the application storage says whether any
		// other instance is updating this project name.
		if (this.instanceIsRunning){
			return true;
		}
		return AbstractApplication.GetApplicationStorage().isUpdateRunning( this.projectName);
	}

	/**
	 * Returns true if an update is running here or elsewhere, or if checkRestoreRunning reports
	 * true. The warning appears only when the UI is shown.
	 */
	public boolean UpdateIsRunning(Window parent){
		if (GetUpdateIsRunning()){
			if (Application.ShowUI()){
			    JOptionPane.showMessageDialog(parent,
			        LocalizedStrings.format7(Application.GetResourceBundle(),"update.is.running.this"),
			        LocalizedStrings.format7(Application.GetResourceBundle(),"warning"),
			        JOptionPane.WARNING_MESSAGE);
			        // When the running update belongs to another instance, the UI is re-enabled so
			        // the user can go on working here.
			        if (!this.instanceIsRunning){
						if (this.userInterface != null)
				          this.userInterface.Enable(true,false);
					}
			}
	
			return true;
		}
		
		if (checkRestoreRunning()){
			return true;
		}
		return false;
	}

	@Override
	public boolean UpdateIsRunning(){
		return UpdateIsRunning(this.GetUIFrame());
	}

	public void SetUpdateSchedulerTemplate(ScheduleTemplate gatherer) {
		this.gatherer = gatherer;
	}

	
	/**
	 * 
	 * @param psExec database access used for the query
	 * @param seqCurrent the day to read
	 * @return the visibility rows keyed by domain id
	 */

	public HashMap GetVisibilityFromDatabase(DatabaseAccess psExec, int seqCurrent)
	{
		
		
		// Rows are keyed by domain id. A row that fails to parse is logged and skipped. A query
		// failure leaves the map empty.
		HashMap visibility = new HashMap();
		
		
			try 
			{
				ResultSet rs = new ResultSet();
				
				psExec.executeQuery( SqlStatements.selectVisibility(seqCurrent) , rs);
				
					for (int resultNdx = 0;resultNdx<rs.GetRowCount();resultNdx++) 
					{
						String[] visRaw = (String[])rs.GetRows().get(resultNdx);
						try
						{
							DomainRow nextDomain = new DomainRow(this,psExec,visRaw, false);
							visibility.put(nextDomain.getDomainId(), nextDomain);
						}
						catch (Exception e)
						{
							AbstractApplication.logException(Level.INFO,
							"Project " + this.getProjectName() + ": exception for visibility",e); 
						}
					}
				
							
			} 
			catch (SQLite.Exception e) 
			{
				AbstractApplication.logException(Level.INFO,"Failed to read visibilty data for project " + 
						this.getProjectName() + " and date " + 
						new JulianDay(seqCurrent).GetGregorianDate().toString(),
						e);
			}
		
		return visibility;	
	}
	
	public HashMap GetVisibilityFromDatabaseCompare(DatabaseAccess psExec, int seqLow, int seqCurrent,
								Collection domainIds)
	{
		HashMap visibility = new HashMap();
		fillVisibilityCompareMap(psExec, seqLow, seqCurrent, domainIds, null, visibility);
		return visibility;
	}

	public HashMap GetVisibilityFromDatabaseCompare(DatabaseAccess psExec, int seqLow, int seqCurrent,
												Collection domains2Check, Collection searchEngines) // selected SEs
	{
		HashMap visibility = new HashMap();
		fillVisibilityCompareMap(psExec, seqLow, seqCurrent, domains2Check, searchEngines,visibility);
		return visibility;
		
	}

	// helper function to read visibility data; rows of seqLow go into visibility,
	// the others are linked to them as previous stats
	private void fillVisibilityCompareMap(DatabaseAccess psExec, int seqLow, int seqCurrent,
			Collection domains2Check, Collection selectedSEs, HashMap visibility)
	{
		if (visibility == null) // should not happen
			return;
		HashMap visibilityLow = new HashMap();
		try
		{
			ResultSet rs = new ResultSet();
			boolean localPage = false;
			String selQuery = null;

			// With selected engines, each row carries the engine id in column 1 and is keyed by
			// ProjectPageKey. Otherwise it is keyed by the Integer in column 0.
			if (selectedSEs != null && selectedSEs.size() != 0)
			{
				selQuery = SqlStatements.selectVisibilityCompareForEngines(seqLow, seqCurrent,domains2Check, 
										selectedSEs);
				localPage = true;
			}
			else
			{
				selQuery = SqlStatements.selectVisibilityCompare(seqLow, seqCurrent,domains2Check);
			}

			// A null query leaves the map unchanged.
			if (selQuery == null)
				return;
			psExec.queryBetween(selQuery, rs, new JulianDay(seqLow),new JulianDay(seqCurrent), true );

{

				for (int resultNdx = 0;resultNdx<rs.GetRowCount();resultNdx++) 
				{
					String[] visRaw = (String[])rs.GetRows().get(resultNdx);
					try
					{
						Integer id = Integer.valueOf(visRaw[0]);
						DomainRow nextDomain = new DomainRow(this, psExec, visRaw, localPage);
						// A later row with the same key and day replaces the earlier one.
						boolean newDay = (nextDomain.getSequence() == seqLow);
						if (!localPage)
						{
							if (newDay)
								visibility.put(id, nextDomain);
							else
								visibilityLow.put(id, nextDomain);
						}
						else
						{
							ProjectPageKey rsKey = new ProjectPageKey( Integer.parseInt(visRaw[1]), id);
							if (newDay)
								visibility.put(rsKey, nextDomain);
							else
								visibilityLow.put(rsKey, nextDomain);
						}
					}
					catch (Exception e)
					{
						AbstractApplication.logException(Level.INFO,
								"Project " + this.getProjectName() + ": exception for visibility",e); 
					}

				}
				// link values from visibility in visibilityLow
				Iterator mapIterator = visibility.entrySet().iterator();
				while (mapIterator.hasNext())
				{
					Map.Entry mapEntry = (Map.Entry)mapIterator.next();
					Object visIdOrKey = mapEntry.getKey();
					DomainRow rowOfVis = (DomainRow)mapEntry.getValue();
					// An entry with no row for the other day gets null as previous stats.
					rowOfVis.setPreviousStats((DomainRow)visibilityLow.get(visIdOrKey));
				}

			}
		}
		catch (SQLite.Exception se)
		{
			AbstractApplication.logException(Level.INFO,
					"Failed to retrieve Visibility chart data", se); 
		} 
		catch (ConfigurationException ce)
		{
			AbstractApplication.logException(Level.INFO,
					"Failed to retrieve Visibility chart data", ce); 
			
		}
	}
	
	public HashMap GetVisibilityFromDatabase(DatabaseAccess psExec, int seqLow, int seqCurrent,
            								 Collection domains2Check, Collection selectedSEs)
	{
		return GetVisibilityFromDatabase(  psExec,  seqLow,  seqCurrent,
				 domains2Check,  selectedSEs,false, -1, -1);
	}

	/**
	 * When compareFixedPeriod is set, the range seqLowRM..seqCurrentRM is read
	 * into the same map.
	 */
	public HashMap GetVisibilityFromDatabase(DatabaseAccess psExec, int seqLow, int seqCurrent,
								Collection domains2Check, Collection selectedSEs, boolean compareFixedPeriod,
								int seqLowRM, int seqCurrentRM)
	{
		HashMap visibility = new HashMap();

		fillVisibilityMap(psExec, seqLow, seqCurrent, domains2Check, selectedSEs, visibility);
		
		// The second range is read into the same map, so each list holds the rows of both ranges,
		// first range first.
		if (compareFixedPeriod)
		{
			fillVisibilityMap(psExec,  seqLowRM,  seqCurrentRM, domains2Check, selectedSEs, visibility);
		}
		return 	visibility;
	}

	// collects the visibility rows of the range into lists keyed by domain id or page key
	private void fillVisibilityMap(DatabaseAccess psExec, int seqLow, int seqCurrent,
			Collection domains2Check, Collection selectedSEs, HashMap visibility)
	{
		if (visibility == null) // should not happen
			return;

		try
		{
			ResultSet rs = new ResultSet();
			boolean localPage = false;
			String selQuery = null;

			if (selectedSEs != null && selectedSEs.size() != 0)
			{
				selQuery = SqlStatements.selectVisibilityRangeForEngines(seqLow, seqCurrent,domains2Check, 
										selectedSEs);
				localPage = true;
			}
			else
			{
				selQuery = SqlStatements.selectVisibilityRange(seqLow, seqCurrent,domains2Check);
			}

			if (selQuery == null)
				return;
			psExec.queryRange(selQuery, rs, new JulianDay(seqLow),new JulianDay(seqCurrent), true );

{
				for (int resultNdx = 0;resultNdx<rs.GetRowCount();resultNdx++) 
				{
					String[] visRaw = (String[])rs.GetRows().get(resultNdx);
					try
					{
						Integer id = Integer.valueOf(visRaw[0]);
						DomainRow nextDomain = new DomainRow(this, psExec, visRaw, localPage);
						if (!localPage)
						{
							ArrayList statsType2Fill = (ArrayList)visibility.get(id);
							if (statsType2Fill == null)
							{
								statsType2Fill = new ArrayList();
								visibility.put(id, statsType2Fill);
							}
							
							statsType2Fill.add(nextDomain);
						}
						else
						{
							ProjectPageKey rsKey = new ProjectPageKey( Integer.parseInt(visRaw[1]), id);
							ArrayList statsType2Fill = (ArrayList)visibility.get(rsKey);
							if (statsType2Fill == null)
							{
								statsType2Fill = new ArrayList();
								visibility.put(rsKey, statsType2Fill);
							}
							statsType2Fill.add(nextDomain);
						}
					}
					catch (Exception e)
					{
						AbstractApplication.logException(Level.INFO,
								"Project " + this.getProjectName() + ": exception for visibility",e); 
					}

				}
			}
		}
		catch (SQLite.Exception se)
		{
			AbstractApplication.logException(Level.INFO,
					"Failed to retrieve Visibility chart data", se); 
		} 
		catch (ConfigurationException ce)
		{
			AbstractApplication.logException(Level.INFO,
					"Failed to retrieve Visibility chart data", ce); 
			
		}
	}

	/**
	 * Either map may be null, and then its batch is skipped. Domain rows go in as one batch and
	 * page rows as a second batch.
	 */
	public void InsertVisibility(HashMap visOnPage, int sequence, ProjectUpdater puex
			, HashMap visOnPageLocal) {
		
		StringBuffer allSql = null;
		if (visOnPage != null)
		{
			allSql = new StringBuffer();
			
			Iterator domainList = visOnPage.entrySet().iterator();
			while (domainList.hasNext()) {
				Map.Entry vis = (Map.Entry) domainList.next();
				Integer domainId = (Integer) vis.getKey();
				DomainRow aDomainRow = (DomainRow) vis.getValue();
				
				String insertData =	SqlStatements.insertVisibility( domainId.intValue(), sequence, aDomainRow);
				allSql.append( insertData + "\n");
			}
		}		
		
		StringBuffer allSqlLoc = null;
		if (visOnPageLocal != null)
		{
		
			allSqlLoc = new StringBuffer();
			
			Iterator domainList = visOnPageLocal.entrySet().iterator();
			while (domainList.hasNext()) {
				Map.Entry vis = (Map.Entry) domainList.next();
				ProjectPageKey domainLocKey = (ProjectPageKey) vis.getKey();
				DomainRow aDomainRow = (DomainRow) vis.getValue();

				String insertData =	SqlStatements.insertPageVisibility( domainLocKey.urlId, domainLocKey.seId, sequence, aDomainRow);
				allSqlLoc.append( insertData );
			}
		}
		
        // Both batches share one try, so a failure in the domain batch also skips the page batch.
        // Errors are only logged and are not passed to the caller.
        try {
			if (allSql != null)
				puex.executeSql(allSql.toString());
			if (allSqlLoc != null)
	            puex.executeSql(allSqlLoc.toString());
        } 
        catch (SQLite.Exception se) {
          AbstractApplication.logException(Level.INFO,
          "Failed to insert visibilty data for project " + this.getProjectName() + ", date " + 
          new JulianDay(sequence).GetGregorianDate().toString(), se);
        }
	}
}
