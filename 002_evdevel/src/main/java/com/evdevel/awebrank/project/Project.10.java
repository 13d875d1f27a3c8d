/*
 * Connects one rank-tracking project to its storage, its settings database and the user interface,
 * and answers the report panels' data requests. Loading runs through loadProjectData: it attaches
 * storage, imports settings and builds the UI if asked. Failures there become dialogs, a retry or
 * an exit. onProjectLoaded then fires the finished-load event and restores the active report and
 * its input focus. Visibility and rank reads go through a ProgressFilter database and return maps
 * keyed by keyword id. The selected previous and current dates and the preference-changed flags
 * are kept as instance state that the report code reads.
 */
package com.evdevel.awebrank.project;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.changes.ChangeType;
import com.evdevel.awebrank.db.DomainsResultSet;
import com.evdevel.awebrank.db.MatchedURLResultSet;
import com.evdevel.awebrank.db.OverviewRankData;
import com.evdevel.awebrank.db.QueryResultSet;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.db.RankDataResultSet;
import com.evdevel.awebrank.db.SchemaScripts;
import com.evdevel.awebrank.db.SimpleRankData;
import com.evdevel.awebrank.db.VisibilityData;
import com.evdevel.awebrank.registration.DialogFirstTime;
import com.evdevel.awebrank.reports.ReportContext;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.QueryComparator;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.inputpanels.KeywordInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.SEComparator;
import com.evdevel.awebrank.ui.reports.inputpanels.SEInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.URLInputPanel;
import com.evdevel.awebrank.ui.reports.overview.OverviewPanel;
import com.evdevel.awebrank.ui.reports.progress.ProgressReport;
import com.evdevel.awebrank.update.SearchTask;
import com.evdevel.awebrank.update.UpdateTarget;
import com.evdevel.db.ProgressFilter;
import com.evdevel.db.migration.MigrationManager;
import com.evdevel.event.DatabaseChangedEvent;
import com.evdevel.event.ProjectEventListener;
import com.evdevel.event.ProjectLoadEvent;
import com.evdevel.project.DatabaseStorage;
import com.evdevel.project.Project2;
import com.evdevel.project.ProjectStorage2;
import com.evdevel.project.ProjectTask;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.ResultSet;
import com.evdevel.scheduling.ScheduledTask;
import com.evdevel.ui.ReportPanel;
import com.evdevel.ui.helpers.ReportPanelHelper;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Messages;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The Project is used to store and retrieve generated data.
 * It also stores information about the project name and generation settings.
 */
public class Project extends com.evdevel.project.Project2 implements UpdateTarget, ProjectEventListener
{
    private static final ReportPanelHelper reportFormat = ReportUtils.getSharedPanelHelper();

    /**
     * Public mode constant kept alongside the value 2 that ShowReportTemplateDialog tests.
     */
    public static final int MODE_MULTIPLE = 4;

    private ProjectSettings projectSettings;
	
    private ProjectStorage storage;

    /**
     * Null means no previous date has been selected; GetSelectedPreviousDate reports that as -1.
     */
    private Integer previousDate;

    /**
     * Null means no current date has been selected; GetSelectedCurrentDate reports that as -1.
     */
    private Integer currentDate;

    private ArrayList pendingSearches;
	
    /**
     * Static, so the set of updated engine/keyword pairs is shared by every Project instance
     * rather than held per project.
     */
    private static ArrayList seKeysUpdated;

	private UserInterface userInterface;

    private final Application application = Application.GetInstance();

    private ScheduledTask gatheringScheduler;

    private boolean loadInProgress;

    /**
     * True only while this instance itself runs an update; GetUpdateIsRunning also consults
     * application storage for updates started elsewhere.
     */
    private boolean gathering = false;

    private HashMap bestPosByKey;

	/**
	 * Starts true; onProjectLoaded clears it once a load with a user interface has finished.
	 */
	private boolean autoUpdateEnabled = true;

    private boolean loaded = false;

    private boolean hasPendingRefresh;

    private boolean hasPendingUpdate;

    private Vector cachedDays;

	private HashSet pendingKeys;

	private Vector pendingDomains;

    /**
     * Project preference key that loadProjectData resets to false whenever a project is loaded for
     * an update.
     */
    private static final String GENERATED_AFTER_UPDATE_IMPORTED = "GeneratedAfterUpdateImported";

    public static final String SHOW_ASSISTANT_ON_UPDATE_END = "ShowAssistantOnUpdateEnd";

	/**
	 * Pairs a rank record with the storage key (day flag, engine, keyword, URL) it was read under.
	 */
	static class RankEntry{
		protected RankData rankData;
		protected ProjectStorage.DayKeyUrl storageEntry;

		RankEntry(RankData rankData, ProjectStorage.DayKeyUrl storageEntry)
		{ this.rankData = rankData; this.storageEntry = storageEntry; }
	}

	/**
	 * Reads the matched URLs of one URL id as a ProjectTask, passing itself to storage as the
	 * progress filter.
	 */
	private class MatchedURLReader extends ProjectTask
	{
		private int urlId;
		private MatchedURLResultSet matchedURLs;

		/**
		 * Clears the previous result, so getMatchedURLs returns null until read runs again for the
		 * new id.
		 */
		public void setUrlId(int urlId){this.urlId = urlId; matchedURLs = null;}
		public MatchedURLResultSet getMatchedURLs(){return this.matchedURLs;}
		@Override
		public void read() throws SQLite.Exception{
			matchedURLs = Project.this.GetStorage().getMatchedURLs(urlId, this); 
		}
		@Override
		public String getReaderName(){return "ProjectURLReader";}

	}
	/**
	 * Map key for one search engine and keyword pair; both ids default to -1.
	 */
	public static class SearchEngineKey{
		public int searchEngineId = -1;
		public int keyId = -1;
		public SearchEngineKey(int searchEngineId, int keyId){
			this.searchEngineId = searchEngineId;
			this.keyId = keyId;
		}
		@Override
		public boolean equals(Object o1){
			if(!(o1 instanceof SearchEngineKey))
					return false;
			SearchEngineKey oLeft = (SearchEngineKey)o1;
			return this.searchEngineId == oLeft.searchEngineId 
				&& this.keyId == oLeft.keyId;
		}
		/**
		 * The hash comes from toString, which contains exactly the two ids that equals compares,
		 * so equal keys always hash alike.
		 */
		@Override
		public int hashCode(){
			return toString().hashCode();
		}
		@Override
		public String toString(){
			return "[SE " + searchEngineId + "] : [Key " + keyId + "]";
		}
	}

	//******************************************************************************************
	//                                    Database Access
	//******************************************************************************************

	public HashtableResultSet GetSearchEngines(ProgressFilter database)
	{
        return GetStorage().getSearchEngines(database);
	}

	/**
	 * Builds the keyword sorter from the saved sort column and direction, defaulting to column 0
	 * ascending when nothing is stored.
	 */
	public QueryComparator GetQueryComparator(){
		ProjectStorage2 store = GetStorage();
        int columnIndex = store.getInt("keywords.crit", 0);
		boolean ascendingOrder = store.getBoolean("keywords.order", true);
		QueryComparator comp = new QueryComparator();
		comp.setAscending(ascendingOrder);
		comp.setSortColumn(columnIndex);
		return comp;
	}
	/**
	 * Same pattern as GetQueryComparator, but reads the search engine selection keys; the defaults
	 * are column 0 and ascending.
	 */
	public SEComparator GetSEComparator()
	{
		ProjectStorage2 store = GetStorage();
        int columnIndex = store.getInt("SearchEngineSelection.SortByColumn", 0);
		boolean ascendingOrder = store.getBoolean("SearchEngineSelection.SortOrder", true);
        SEComparator comp = new SEComparator();
		comp.setAscending(ascendingOrder);
        comp.setSortColumn(columnIndex);
		return comp;
	}

	public QueryResultSet GetQueries(ProgressFilter database)
	{
        return GetStorage().loadQueries(database);
	}

	public DomainsResultSet GetDomains(ProgressFilter database)
	{
        return GetStorage().getDomains(database);
	}

	@Override
	public boolean IsInstanceUpdateRunning()
	{
		return gathering;
	}

	/**
	 * True if this instance is gathering, or if application storage records a running update for
	 * this project name.
	 */
	public boolean GetUpdateIsRunning()
	{
        return gathering || AbstractApplication.GetApplicationStorage().isUpdateRunning(projectName);
	}

	/**
	 * Returns true when an update is running, after warning the user when a UI is shown; it also
	 * returns true when another project operation is running.
	 */
	@Override
	public boolean UpdateIsRunning()
	{
		if(GetUpdateIsRunning())
        {
            if(Application.ShowUI())
            {
                JOptionPane.showMessageDialog(
                    GetUIFrame(),
                    Messages.format(Application.GetResourceBundle(), "update.is.running.this"),
                    Messages.format(Application.GetResourceBundle(), "warning"),
                    JOptionPane.WARNING_MESSAGE);
                // When the running update belongs to another instance, the interface is re-enabled
                // here, so the warning does not leave it locked.
                if(!gathering && userInterface != null)
                    userInterface.Enable(true, false);
            }
			return true;
        }
        else if (isOperationRunning())
        {
            return true;
        }
		else
			return false;
	}

	public void SetUpdateSchedulerTemplate(ScheduledTask scheduler)
	{
		gatheringScheduler = scheduler;
	}

    /**
     * Returns keyword id mapped to VisibilityData for one day; a later row with the same keyword
     * id replaces the earlier one.
     */
    public HashMap GetVisibilityFromDatabase(ProgressFilter database, int date)
	{
		HashMap vis = new HashMap();
        try
        {
            ResultSet visRS = new ResultSet();
            database.query(SchemaScripts.selectVisibility(date), visRS);
            for(int i = 0; i < visRS.GetRowCount(); i++)
            {
                String record[] = (String[]) visRS.GetRows().get(i);
                // A row that cannot be parsed is logged and skipped, so one bad record does not
                // drop the rest.
                try
                {
					VisibilityData entry = new VisibilityData(this, database, record);
					vis.put(IntegerUtils.toInteger(entry.getKeyId()), entry);
                }
                catch(Exception exc)
                {
                    AbstractApplication.log(Level.INFO, "Project " + getName()+ ": exception for visibility",
                        exc);
                }
            }
        }
        catch(SQLite.Exception exc)
        {
           // A failed query is logged and an empty map is returned; callers never receive an
           // exception.
           AbstractApplication.log(Level.INFO, "Failed to read visibilty data for project " + getName() + " and date "
                + new JulianDay(date).GetGregorianDate().toString(),
                exc);
        }
        return vis;
    }

    /**
     * Unlike the single-day overload, each keyword id maps to an ArrayList of its entries in row
     * order, one per day in the range.
     */
    public HashMap GetVisibilityFromDatabase(ProgressFilter database, int start, int end, Collection keys){
        
        HashMap map = new HashMap();
        try
        {
            ResultSet visRS = new ResultSet();
            String sql=SchemaScripts.selectVisibilityRange(start, end, keys);
            // When no SQL can be built for these keys, the empty map is returned without touching
            // the database.
            if (sql==null) return map;
            database.queryRange(sql, visRS, new  JulianDay(start), new JulianDay(end), true );          
            
            for(int i = 0; i < visRS.GetRowCount(); i++)
            {
                String record[] = (String[]) visRS.GetRows().get(i);
                try
                {                    
                    VisibilityData entry = new VisibilityData(this, database, record);
                    Integer key=IntegerUtils.toInteger(entry.getKeyId());
                    ArrayList arr=(ArrayList)map.get(key);
                    if (arr==null){
                        arr=new ArrayList();
                        map.put(key,arr);                        
                    }
                    arr.add(entry);
                }
                catch(Exception exc)
                {
                    AbstractApplication.log(Level.INFO, "Project " + getName()+ ": exception for visibility",
                        exc);
                }
            }
        }
        catch(SQLite.Exception exc)
        {
            AbstractApplication.log(Level.INFO, "Failed to retrieve Visibility chart data",
                exc);
        }
        catch (ConfigurationException exc)
        {
            AbstractApplication.log(Level.INFO, "Failed to retrieve Visibility chart data",
                    exc);
        }
 
        return map;
    }

	/**
	 * Collects one insert statement per map entry into a single newline-separated script and runs
	 * it in one call; a null map does nothing.
	 */
	public void InsertVisibility(HashMap vis, int day, DatabaseStorage associatedStorage)
	{
		if(vis == null)
			return;
		StringBuffer buffer = new StringBuffer();
		for(Iterator iter = vis.entrySet().iterator(); iter.hasNext();)
		{
			Map.Entry entry = (Map.Entry) iter.next();
			Integer key = (Integer) entry.getKey();
			VisibilityData newRank = (VisibilityData) entry.getValue();
			String sql = SchemaScripts.insertVisibility(key.intValue(), day, newRank);
			buffer.append(sql + "\n");
		}
        try
        {
            associatedStorage.executeScript(buffer.toString());
        }
        catch(SQLite.Exception exc)
        {
            AbstractApplication.log(Level.INFO, "Failed to insert visibilty data for project " + getName() + ", date " +
                new JulianDay(day).GetGregorianDate().toString(),
                exc);
        }
	}

	/**
	 * Deletes the visibility rows of one day; a failure is logged, not thrown.
	 */
	public void RemoveVisibility(int day, DatabaseStorage storage)
	{
        try
        {
            storage.executeScript(SchemaScripts.deleteVisibility(day));
        }
        catch(SQLite.Exception exc)
        {
            AbstractApplication.log(Level.INFO, "Failed to remove visibilty data for project " + getName() + " and " +
                " date " + new JulianDay(day).GetGregorianDate().toString(),
                exc);
        }
	}

	/**
	 * Only raises the flag: passing true sets it, and passing false leaves it unchanged.
	 */
	public void SetURLsPreferencesChanged(boolean newValue)
	{
		if(hasPendingRefresh != newValue && newValue)
			hasPendingRefresh = newValue;
	}

	public boolean HasURLsPreferencesChanged()
	{
		return hasPendingRefresh;
	}

	public boolean HasQueriesPreferencesChanged()
	{
		return hasPendingUpdate;
	}

	/**
	 * Same rule as SetURLsPreferencesChanged: only true is ever stored.
	 */
	public void SetQueriesPreferencesChanged(boolean newValue)
	{
		if(hasPendingUpdate != newValue && newValue)
			hasPendingUpdate = newValue;
	}

	/**
	 * Null-safe: a null key, or no recorded updates yet, both give false.
	 */
	public boolean SEKeyUpdated(SearchEngineKey key)
	{
		if(key == null)
			return false;
		return seKeysUpdated != null ? seKeysUpdated.contains (key) : false;
	}

	public void RemoveSEKeyUpdated(SearchEngineKey key)
	{
		seKeysUpdated.remove(key);
	}

	/**
	 * Gives false when either date is unset; otherwise true if either argument differs from the
	 * stored selection, e.g. stored (100, 107) against (100, 108) gives true.
	 */
	public boolean DatesAreDifferent(int firstDate, int secondDate)
	{
		if(!DatesAreInitialised ())
			return false;
		int first = previousDate == null ? -1 : previousDate.intValue ();
		int second = currentDate == null ? -1 : currentDate.intValue ();
		return firstDate != first || secondDate != second;
	}

	/**
	 * Uses the template's own report type when one is given; with no template, mode 2 selects
	 * report id 8 and every other mode selects 0.
	 */
	public void ShowReportTemplateDialog(ReportContext template, int mode)
	{
		int reportId = 0;
		if(template != null)
			reportId = template.getReportType();
		else
		if(mode == 2)
			reportId = 8;

		userInterface.ShowReportTemplateDialog(template, reportId, mode);
	}

	public int GetSelectedPreviousDate()
	{
		if(previousDate == null)
			return -1;
		return previousDate.intValue ();
	}

	public synchronized void SetSelectedPreviousDate(int newDate)
	{
		previousDate = IntegerUtils.toInteger(newDate);
	}


	public int GetSelectedCurrentDate()
	{
		if(currentDate == null)
			return -1;
		return currentDate.intValue ();
	}

	public synchronized void SetSelectedCurrentDate(int newDate)
	{
		currentDate = IntegerUtils.toInteger(newDate);
	}

	public boolean DatesAreInitialised()
	{
		return currentDate != null && previousDate != null;
	}

	public synchronized void ResetSelectedDates()
	{
		previousDate = null;
		currentDate = null;
	}

	public UserInterface GetUserInterface()
	{
		return userInterface;
	}


    /*
     * Load project data for the current project.
     *
     * If loadUserInterface == true the UI is loaded as well.
     */
    private void loadProjectData(boolean loadUserInterface, boolean update) throws ConfigurationException
    {
        // Marks the project as not loaded and not ready before any step, so other code sees a
        // partial state while loading runs.
        loaded = false;
        loadingProject = true;
        projectReady = false;
		
		lastLoadError = null;
        try
        {
            clearCaches();
			// Caches are cleared before prepareLoad, so no data from a previously loaded project
			// survives into this one.
			prepareLoad(update);
			
            // Event type 1 tells listeners loading has started; onProjectLoaded later fires type
            // 2.
            fireUpdateEvent(new ProjectLoadEvent(this, 1));
            projectSettings.getDatabase().setProject(this);
            // The settings database and the storage both need this project attached before
            // projects are validated and the project id is looked up.
            storage.attachProject(this);
            if (update)
                GetProjectStorage().setBoolean(GENERATED_AFTER_UPDATE_IMPORTED, false);

            Application.ValidateProjects();
			projectId = Application.GetStorage().getDatabase((ProgressFilter) null).GetProjectId(projectName);
			
			ImportGenerateAfterUpdate();
            restoreProjectTemplates();
			LoadPrefs();
			// The UI and the report manager are built only once; a reload with an existing UI
			// keeps it.
			if (loadUserInterface && userInterface == null)
			{
				SetUserInterface();
                reportManager.initialize();
			}
            Application.GetApplicationStorage().setValue("LastSelectedProject", projectName);
			application.SavePrefs();
			
			ConfigurationException pcex = null;
			// A load error recorded by the base class during the steps above is raised here, so it
			// reaches the same handling as a direct failure.
			if ( (pcex = Project2.takeLoadError()) != null)
			{
				throw pcex;
			}
			// Cleared only on full success; every exception path leaves loadingProject set.
			loadingProject = false;
        }
        catch(ConfigurationException asex)
        {
            String message = Messages.format(resourceBundle, "error.db.cannot.start.app", asex.getMessage());
            AbstractApplication.log(Level.INFO, message);
			// Status 5 or 4 goes to server connection handling; with no UI yet, auto-update is
			// switched back on before that call.
			if (asex.GetStatus() == 5 ||
				asex.GetStatus() == 4)
			{
				if (userInterface == null)
					this.autoUpdateEnabled = true;
				AbstractApplication.HandleServerConnectionFailed(autoUpdateEnabled);
			}
			else if (!(loadUserInterface && !isLoadAborted()))
				throw asex;
			else
            {
				// Status 8 offers an error report; any other status shows the newer-database
				// message, and both then ask whether to retry.
				if (asex.GetStatus() == 8)
                {
                    if (JOptionPane.showConfirmDialog(null, Messages.format(
                        Application.GetResourceBundle(), "cannot.load.corrupt.prj.db", projectName),
                        Messages.format(Application.GetResourceBundle(), "error"), JOptionPane.YES_NO_OPTION,
                        JOptionPane.ERROR_MESSAGE) == JOptionPane.YES_OPTION)
                    {
                        UserInterface.ShowErrorReport(this, false);
                    }
                }
                else
                    JOptionPane.showMessageDialog( null, Messages.format(
                        Application.GetResourceBundle(), "cannot.load.newer.prj.db", projectName),
                        Messages.format(Application.GetResourceBundle(), "error"), JOptionPane.ERROR_MESSAGE);
			    int option = JOptionPane.showConfirmDialog(null,
                       Messages.format(Application.GetResourceBundle(), "error.proj.load", projectName),
                    Messages.format(Application.GetResourceBundle(), "warning"), JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
                boolean retry = false;
                if(option == JOptionPane.YES_OPTION)
                    retry = TryLoadProject(loadUserInterface);
                // Declining the retry, or a retry that fails, ends the application with exit code
                // 0.
                if(!retry)
                    AbstractApplication.Exit(0);
            }
        }
    }

    @Override
    protected void openProjectStorage(boolean update) throws ConfigurationException{
        storage = ProjectStorage.getInstance(projectName);
        projectSettings = ProjectSettings.getInstance(projectName);

        // Storage opens first because its connection is then handed to the settings database, so
        // both share one connection.
        storage.open(projectName, update);
        projectSettings.getDatabase().setConnection(storage.getConnection());
        projectSettings.getDatabase().open(update);		
    }


    /*
     *  Open project storage, if it fails check for incompatible schema
     *
     */
    @Override
    protected void openProjectWithRetry(boolean update) throws ConfigurationException{

        boolean redo=false;
        
        // Repeats the whole open sequence for as long as runMigrations returns true, so databases
        // are reopened after a migration changes them.
        do{
            storage = ProjectStorage.getInstance(projectName);
            projectSettings = ProjectSettings.getInstance(projectName);
            
            try{
                storage.open(projectName, update);
                projectSettings.getDatabase().setConnection(storage.getConnection());
                projectSettings.getDatabase().open(update);

                /// check if there are migrations on all the project databases
                MigrationManager c = MigrationManager.getInstance();
                redo=false;
                if(c.hasPendingMigrations()){
                    redo = ((Project)currentProject).runMigrations(c, projectName,
                        Application.GetApplicationFolder() + File.separator + "data" + File.separator,
                        Application.GetApplicationFolder() + File.separator + "tmp" + File.separator);
                }

            }catch(ConfigurationException asex){

                // Status 3 closes both stores; the old-format check runs before the status 2
                // check, so an old-format file never reaches that branch.
                if (asex.GetStatus() == 3 )
                {                  
                    storage.close();
                    projectSettings.close();
                }
                else if( storage.isOldFormat() || projectSettings.getDatabase().isOldFormat() )
                {
                    AbstractApplication.log(Level.INFO,
                        Messages.format(Application.GetResourceBundle(), "Unsupported database file format.", asex.getMessage() ));
                    if (!isLoadAborted())
                        JOptionPane.showMessageDialog(null,
                            Messages.format(Application.GetResourceBundle(), "prj.cannot.convert", asex.getMessage()),
                            Messages.format(Application.GetResourceBundle(), "error"), JOptionPane.ERROR_MESSAGE);                
                }
                else if (asex.GetStatus()==2){                    
                    storage.close();
					AbstractApplication.log(Level.INFO,
						Messages.format(Application.GetResourceBundle(), "Unsupported project preferences database file format.", asex.getMessage() ));
					if (!isLoadAborted())
					JOptionPane.showMessageDialog(null,
						Messages.format(Application.GetResourceBundle(), "cannot.load.newer.prj.db", projectName),
						Messages.format(Application.GetResourceBundle(), "error"), JOptionPane.ERROR_MESSAGE);
                }
                throw asex;
            }

        }while(redo);
    }		

    /**
     * Runs after a successful load; the order matters, because the report index must be set before
     * the focus task is queued and before loaded and projectReady become true.
     */
    private void onProjectLoaded(boolean loadUserInterface, boolean update)
    {
        if (loadUserInterface)
        {
            if (userInterface != null)
                userInterface.SetUIFrameTitle(-1);
            reportManager.refresh();
        }
        fireUpdateEvent(new ProjectLoadEvent(this, 2));
        // Keeps the value from before this call, because the branch below may clear the field
        // while the initial report choice still needs the old value.
        boolean autoUpdate = this.autoUpdateEnabled;
        if(!this.autoUpdateEnabled)
        {
            // With auto-update off, listeners and the progress report get a RELOAD change, so they
            // re-read the freshly opened database.
            ChangeType dbc = new ChangeType(ChangeType.RELOAD);
            fireUpdateEvent(new DatabaseChangedEvent(projectSettings.getDatabase(), dbc));
			ProgressReport report = ProgressReport.getInstance(this);
            report.onDatabaseChanged(dbc);
        }
        else if(userInterface != null)
            this.autoUpdateEnabled = false;
        if(!this.autoUpdateEnabled && loadUserInterface && userInterface != null)
            userInterface.SetSelectedReportIndex(getActiveReportIndex());
        if(loadUserInterface)
        {
			SetActiveReportAt(getActiveReportIndex());
            if(autoUpdate)
                selectInitialReport();		
			// focus the input field of the active report once the UI is ready
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					ReportPanel rp = Project.reportManager.getActiveReport();
					if (rp != null)
					{
						if(!(rp instanceof OverviewPanel))
							KeywordInputPanel.getInstance(Project.this).getFocusComponent().requestFocus();
						else
					{
						OverviewPanel rvp = (OverviewPanel) rp;
						int type = rvp.getOverviewType();
						switch (type)
						{
						case 0:
							SEInputPanel sip = SEInputPanel.getDefault(Project.this);
							sip.getFocusComponent().requestFocus();
							break;
						case 1:
							KeywordInputPanel kip = KeywordInputPanel.getInstance(Project.this);
							kip.getFocusComponent().requestFocus();
							break;
						case 2:
							URLInputPanel uip = URLInputPanel.getInstance(Project.this);
							uip.getFocusComponent().requestFocus();
							break;
						}
					}
					}
				}
			});
        }
        loaded = true;
        projectReady = true;
        // The first-time dialog appears once: ResetFirstTime clears the flag before the dialog is
        // created.
        if(Application.GetFirstTime() && loadUserInterface)
        {
            firstRun = true;
            Application.ResetFirstTime();
            new DialogFirstTime(this, userInterface, !Application.GetImportFromOldToNew());
        }
        if(loadUserInterface)
        {
            // Removes a progress report left on the interface from an earlier session.
            if(userInterface != null && userInterface.IsReportAddedToUI(ProgressReport.title))
            {
				ProgressReport reportdata = ProgressReport.getInstance(this);
				userInterface.RemoveReportFromUI(reportdata);
            }
            // Reminders are started only for a normal load, not for one made for an update.
            if(!update)
                Application.TryStartRemainders(this);
        }
    }

	/**
	 * An empty or missing list counts as not complete; otherwise the result is true only if every
	 * SearchTask reports finished.
	 */
	private boolean areUpdatesComplete()
	{
		if(pendingSearches == null || pendingSearches.size() == 0)
			return false;
		boolean upd = true;
		for(Iterator it = pendingSearches.iterator(); it.hasNext();)
		{
			SearchTask u = (SearchTask)it.next();
			if(!u.isFinished())
			{
				upd = false;
				break;
			}
		}

		return upd;
	}

	/**
	 * For each entry whose key has day false and a non-null SimpleRankData, it finds the entry
	 * with the same engine, keyword and URL and day true, and sets that entry's previous position.
	 * E.g. (false, 3, 7, 2) at position 5 gives (true, 3, 7, 2) a previous position of 5.
	 */
	private HashMap setPrevPositions(HashMap map, int prevDate)
	{
		ProjectStorage.DayKeyUrl prevKey = null;
		for(Iterator it = map.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry entry = (Map.Entry) it.next();
			ProjectStorage.DayKeyUrl key = (ProjectStorage.DayKeyUrl) entry.getKey();
			if(key.day)
				continue;
			SimpleRankData srd = (SimpleRankData) entry.getValue();
			if(srd == null)
				continue;
			// A single lookup key is built once and then overwritten on each pass; it is used only
			// for map.get, never stored in the map.
			if(prevKey == null)
			{
				prevKey = new ProjectStorage.DayKeyUrl(true, key.seID, key.keywordID, key.urlID);
			} else
			{
				prevKey.day = true;
				prevKey.seID = key.seID;
				prevKey.keywordID = key.keywordID;
				prevKey.urlID = key.urlID;
			}
			OverviewRankData rd = (OverviewRankData) map.get(prevKey);
			if(rd == null)
				continue;
			rd.SetPrevPosition(srd.GetPosition());
		}

		return map;
	}


	// reads the rank data for the given keyword ids in batches
	private void populateRankData(ProgressFilter db, Collection keywords, RankDataResultSet rdrs, int currentDate, int prevDate)
		throws SQLite.Exception, ConfigurationException{

		// The ids are sent as comma-separated lists; each result is poured into rdrs, and rsAux is
		// cleaned between queries so it can be reused.
		final int BATCH_SIZE = 1000;
		int i=0;
		StringBuffer idAux=new StringBuffer();
		ResultSet rsAux=new ResultSet();

		for (Iterator it=keywords.iterator();it.hasNext();){
			idAux.append(it.next());
			// The counter is tested before it is incremented, so a full batch is flushed on its
			// 1002nd id, which is appended without a trailing comma; the counter then restarts at
			// 0.
			if (i++>BATCH_SIZE){
				
				db.queryRanks(
					SchemaScripts.selectRankData(idAux.toString(), prevDate, currentDate),
					rsAux, new JulianDay(currentDate), new JulianDay(prevDate), false );
					
				idAux=new StringBuffer();
				i=0;            
				rsAux.PopulateResultSet(rdrs);
                rsAux.CleanupAll();
			}
			else{
				// The comma is added only when more ids follow, so the last id in the collection
				// never leaves a trailing comma.
				if (it.hasNext())
					idAux.append(",");
			}       
		}
		// Sends whatever ids remain after the loop; an empty keyword collection leaves the buffer
		// empty, so no query runs.
		if (idAux.length() > 0){

			db.queryRanks(
				SchemaScripts.selectRankData(idAux.toString(), prevDate, currentDate),
				rsAux, new JulianDay(currentDate), new JulianDay(prevDate), false );
				rsAux.PopulateResultSet(rdrs);
                rsAux.CleanupAll();
		}
	}
}
