package com.evdevel.awebrank.project;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.crawl.AbstractRankTask;
import com.evdevel.awebrank.crawl.DataGathererListener;
import com.evdevel.awebrank.crawl.RankCheckBase;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.FoundURLsResultSet;
import com.evdevel.awebrank.db.OverviewRankData;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.db.RankDataResultSet;
import com.evdevel.awebrank.db.SimpleRankData;
import com.evdevel.awebrank.db.SimpleSEKeywordURLResultSet;
import com.evdevel.awebrank.db.SqlStatements;
import com.evdevel.awebrank.events.DatabaseChangeInfo;
import com.evdevel.awebrank.registration.DialogFirstTime;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.inputpanels.KeywordInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.SEInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.URLInputPanel;
import com.evdevel.awebrank.ui.reports.overview.OverviewRankReport;
import com.evdevel.awebrank.ui.reports.progress.ProgressReport;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.db.schema.DbSchemaUpgradeTool;
import com.evdevel.event.DatabaseChangedEvent;
import com.evdevel.event.DatabaseChangedListener;
import com.evdevel.event.ProjectLoadEvent;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectDataAccess;
import com.evdevel.project.ProjectDatabaseWriter;
import com.evdevel.resultset.DoubleHashtableResultSet;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.ResultSet;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.IntHashTable;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class Project extends AbstractProject implements DataGathererListener, DatabaseChangedListener 
{
	private class CollectionUrlReader extends ProjectDataAccess
	{
		/**
		 * Stays null until execute has run.
		 */
		private IntHashSet result;
		private IntHashSet keyIds;
		
		public CollectionUrlReader(IntHashSet keyIds)
		{
			this.keyIds = keyIds;
		}
		public IntHashSet getResult()
		{
			return result;
		}
		
		@Override
		public void execute() throws SQLite.Exception
		{
			result = GetStorage().getMatchedURLIdsForSet(keyIds, this);
		}
		
		@Override
		public String getTitle()
		{
			return "ProjectURLReaderForCollection";
		}
	} // class CollectionUrlReader
	
	private class ProjectURLReader extends ProjectDataAccess
	{
		private int urlId;
		private IntHashSet urlIds;
		
		public ProjectURLReader(int urlId)
		{
			this.urlId = urlId;
		}
		public IntHashSet getResult()
		{
			return urlIds;
		}
		
		@Override
		public void execute() throws SQLite.Exception
		{
			urlIds = GetStorage().getMatchedURLIdSet(urlId, this);
		}
		
		@Override
		public String getTitle()
		{
			return "ProjectURLReader";
		}
	} // class ProjectURLReader	
	
	public static class ProjectPageKey
	{
		public int seId = -1;
		public int urlId = -1;
		public ProjectPageKey(int seId, int urlId)
		{
			this.seId = seId;
			this.urlId = urlId;
		}
		
		
		@Override
		public boolean equals(Object o)
		{
			if (!(o instanceof ProjectPageKey))
				return false;

			ProjectPageKey k = (ProjectPageKey)o;
			return (seId == k.seId) && (urlId == k.urlId);
		}
		
		@Override
		public int hashCode()
		{
			// The hash is built from the same two fields that equals compares, so the two stay
			// consistent. The fields are public and mutable; changing them while the key sits in a
			// hash collection makes it unreachable.
			return toString().hashCode();
		}
		
		@Override
		public String toString()
		{
			return "[SE " + seId + "] : [URL " + urlId + "]";
		}
	} // class ProjectPageKey
	
	private static final int FLAG_DEFAULT = 1;

	/**
	 * database storage
	 */
	private ProjectStorage storage;

	private MonthStorage caseStore;

	/**
	 * selected previous and current dates
	 */
	private Integer cachedIdentifier, cachedIntegerTwo;
	
	/**
	 * rank check tasks
	 */
	private ArrayList pendingEntries;
	
	/**
	 * updated SEKey instances
	 */
	private static ArrayList pendingUpdates;

	/**
	 * user interface object
	 */
	private UserInterface userInterface;
	
	private HashMap foundUrlPages; 

	private final Application application = Application.GetInstance();
	
	private ProjectUpdater currentUpdate;
	
	private boolean batchMode;

	private boolean instanceIsRunning = false;
	private boolean firstLoad = true;

	private boolean loadComplete = false;

	private boolean pendingSEChange;
	private boolean pendingURLChange; 
	
	private HashSet dirtyIds;
	
	public static final String numberOfSelectedSEsVisibilityIdsKey = "NumberOfSelectedSEsVisibilityIds";
	
	/**
	 * set when the project database has changed
	 */
	boolean databaseChanged = false;
	
	public static final int FLAG_ONE = 1;

	public void RemoveVisibility(int preferredDate, ProjectDatabaseWriter updater, int spool) {
		try {
			// spool 1 deletes only the per-SE visibility, 0 only the other visibility, and 2 both;
			// any other value deletes nothing. A failure is logged and not rethrown.
			if (spool == 2 || spool == 1) {
				updater.executeUpdate( SqlStatements.deleteVisibilityInTimeForSE(preferredDate));
			}
			if (spool == 2 || spool == 0) {
				updater.executeUpdate( SqlStatements.deleteVisibilityInTime(preferredDate));
			}

		} catch (SQLite.Exception e) {
			AbstractApplication.logError(Level.INFO, "Failed to remove visibilty data for project " +  getProjectName() 
					+ " and  date " + new JulianDay(preferredDate).GetGregorianDate().toString(), e); 
		}
	}	

	public void SetURLsPreferencesChanged(boolean status){
		// The flag only ever goes from false to true; passing false has no effect. The value is
		// kept in pendingSEChange.
		if(pendingSEChange != status && (status == true)){
			pendingSEChange = status;
		}
	}
	
	public boolean HasURLsPreferencesChanged(){
		return pendingSEChange;
	}
	
	public boolean HasQueriesPreferencesChanged(){
		return pendingURLChange;
	}
	
	public void SetQueriesPreferencesChanged(boolean status){
		// As with the URL flag, this only ever sets true, here in pendingURLChange.
		if(pendingURLChange != status && (status == true)){
			pendingURLChange = status;
		}
	}
	
	
	public boolean SEKeyUpdated(SEKey key) {
		if (key == null) {
			return false;
		}

		return (pendingUpdates != null) ? pendingUpdates.contains(key) : false;
	}
	
	public void RemoveSEKeyUpdated(SEKey key) {
		// Requires pendingUpdates to exist, that is, clearSEKeyUpdates or addSEKeyUpdate must have
		// run first.
		pendingUpdates.remove(key);
	}
	
	public boolean DatesAreDifferent(int gregorianDate, int gregorianDate2) {
		// Returns false unless both dates are set, so the -1 defaults below never take part in the
		// comparison.
		if (!DatesAreInitialised()) {
			return false;
		}
		
		int mod1 = (cachedIdentifier == null) ? -1 : cachedIdentifier.intValue();
		int mod2 = (cachedIntegerTwo == null) ? -1 : cachedIntegerTwo.intValue();
		
		return (gregorianDate != mod1 || gregorianDate2 != mod2);
	}
	
	
	/**
	 * starts the dialog that allows the user to modify a report
	 */
	public void ShowReportTemplateDialog(ReportTemplate task, int q) {
		userInterface.ShowReportTemplateDialog(task, q);
	}
	
	public int GetSelectedPreviousDate() {
		if (cachedIdentifier == null) {
			return -1;
		}
		
		return cachedIdentifier.intValue();
	}
	
	public synchronized void SetSelectedPreviousDate(int date) {
		cachedIdentifier = date;
	}
	
	public int GetSelectedCurrentDate() {
		if (cachedIntegerTwo == null) {
			return -1;
		}
		
		return cachedIntegerTwo.intValue();
	}
	
	public synchronized void SetSelectedCurrentDate(int date) {
		cachedIntegerTwo = date;
	}
	
	public boolean DatesAreInitialised() {
		return (cachedIntegerTwo != null && cachedIdentifier != null);
	}

	public synchronized void ResetSelectedDates() {
		cachedIdentifier = null;
		cachedIntegerTwo = null;
	}

	

	@Override
	public AbstractUserInterface GetUserInterface() {
		return userInterface;
	}
	
	
	private void loadProjectData(boolean runInteractive, boolean remote) throws ConfigurationException
	{
		// The state is reset before loading, and needsRefresh is cleared only at the very end. A
		// load that throws therefore leaves the project marked for refresh.
		loadComplete = false;
		needsRefresh = true;
		errorHandlingActive = false;
		dbLockError = null;
		
		try 
		{
			clearCaches();
			loadDatabase(remote);
			notifyProjectLoadListeners(new ProjectLoadEvent(this, 1));
			
			// This must follow loadDatabase, which assigns caseStore.
			caseStore.getDatabase().addListener(this);
			if (remote) GetProjectStorage().setBooleanPreference("GeneratedAfterUpdateImported", false);
						
			Application.ValidateProjects();
			
			// The project id is looked up only after ValidateProjects has run over the project
			// list.
			projectId = Application.GetStorage().getProjects((DatabaseAccess) null).GetProjectId(projectName);
			
			GetStorage().loadSEProjectSettings();
			
			ImportGenerateAfterUpdate();
			
			restoreTemplates();
			LoadPrefs();
			
			if (runInteractive)
			{
				if (userInterface == null)
				{
					SetUserInterface();
					uiState.initialize();					
				}
			}
			
			Application.GetApplicationStorage().setString("LastSelectedProject", projectName);
			application.SavePrefs();
			ConfigurationException ex = null;
			
			// A configuration error recorded during loading is rethrown here, so it reaches the
			// same handling as one thrown directly.
			if ((ex = AbstractProject.getConfigurationError()) != null) 
			{
				throw ex;
			}
			
			needsRefresh = false;
		} 
		catch(ConfigurationException ex) 
		{
			String errorMessage = LocalizedStrings.format6(resourceBundle, "error.db.cannot.start.app", ex.getMessage());
			AbstractApplication.log(Level.INFO, errorMessage);
			// Statuses 4 and 5 go to server-connection handling, and with no UI yet this is
			// treated as a first load. Status 8 offers an error report. Any other status shows the
			// newer-database message.
			if(ex.GetStatus() == 5 || ex.GetStatus() == 4)
			{				
				if(userInterface == null) 
				{
					firstLoad = true;
				}
				AbstractApplication.HandleServerConnectionFailed(firstLoad);
			} 
			else if (runInteractive && !isSilent()) 
			{	
				if (ex.GetStatus() == 8)
				{
					if (JOptionPane.showConfirmDialog(null,
							LocalizedStrings.format6(Application.GetResourceBundle(), "cannot.load.corrupt.prj.db", projectName),
							LocalizedStrings.getString(Application.GetResourceBundle(), "error"),
							JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE) == JOptionPane.YES_OPTION)
					{
						UserInterface.ShowErrorReport(this, false);
					}
				}
				else
				{			
					JOptionPane.showMessageDialog(null,
							LocalizedStrings.format6(Application.GetResourceBundle(), "cannot.load.newer.prj.db", projectName),
							LocalizedStrings.getString(Application.GetResourceBundle(), "error"), JOptionPane.ERROR_MESSAGE);
				}

				int selection = JOptionPane.showConfirmDialog(null,
						LocalizedStrings.format6(Application.GetResourceBundle(), "error.proj.load", projectName),
						LocalizedStrings.getString(Application.GetResourceBundle(), "warning"),
						JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
				boolean bTryLoad = false;
					
				if (selection == JOptionPane.YES_OPTION)
					bTryLoad = TryLoadProject(runInteractive);
					
				// The application exits if the user declines the reload or the reload fails.
				// Non-interactive or silent loads rethrow instead.
				if (!bTryLoad)
					AbstractApplication.Exit(0);
			} 
			else 
			{
				throw ex;
			}
		}
	}
	
	/**
	 * @throws ConfigurationException
	 */
	@Override
	protected void loadRemoteDatabase(boolean runInteractive) throws ConfigurationException
	{
		// Unlike the local load, no schema upgrade or retry is attempted here.
		storage = ProjectStorage.getInstance(projectName, runInteractive, this);
		caseStore = MonthStorage.forDatabase(projectName);
		storage.open(projectName, runInteractive, this);
		caseStore.getDatabase().setStorageDatabase(storage.getDatabase());
		caseStore.getDatabase().open(runInteractive);			
	}
	
	/**
	 * @throws ConfigurationException
	 */
	@Override
	protected void loadLocalDatabase(boolean runInteractive) throws ConfigurationException
	{
		boolean bRetry = false;
		// The loop reopens both stores when runSchemaUpgrade2 returns true after an upgrade. With
		// no upgrade needed it runs once.
		do 
		{
			storage = ProjectStorage.getInstance(projectName, runInteractive, this);
			caseStore = MonthStorage.forDatabase(projectName);
			
			try 
			{
				storage.open(projectName, runInteractive, this);
				// Both the storage database and the upgrade tool are handed to caseStore before it
				// is opened.
				caseStore.getDatabase().setStorageDatabase(storage.getDatabase());
				DbSchemaUpgradeTool factory = storage.getSchemaInfo().getUpgradeTool();
				caseStore.getDatabase().setUpgradeTool(factory);				
				caseStore.getDatabase().open(runInteractive);
				
				// retry loading after a schema upgrade
				if (factory != null && factory.needsUpgrade())
					bRetry = ((Project)currentProject).runSchemaUpgrade2(factory, projectName, 
							Application.GetApplicationFolder() + File.separator + "data" + File.separator, 
							 Application.GetApplicationFolder() + File.separator + "tmp" + File.separator);
				else
					bRetry = false;
			} 
			catch (ConfigurationException confex) 
			{
				// Status 3 closes both stores and status 2 closes only storage. Every branch
				// rethrows, so the loop stops on any configuration error.
				if (confex.GetStatus() == 3) 
				{
					storage.close();
					caseStore.close(); 
				}
				else if (storage.isUnsupportedFormat() || caseStore.getDatabase().isUnsupportedFormat())
				{
					AbstractApplication.log(Level.INFO, 
							LocalizedStrings.format6(Application.GetResourceBundle(), "Unsupported database file format.", confex.getMessage()));
					
					if (!isSilent())
						JOptionPane.showMessageDialog(null,
								LocalizedStrings.format6(Application.GetResourceBundle(), "prj.cannot.convert", confex.getMessage()),
								LocalizedStrings.getString(Application.GetResourceBundle(), "error"), JOptionPane.ERROR_MESSAGE);
				} 
				else if (confex.GetStatus() == 2)
				{
					storage.close();
					AbstractApplication.log(Level.INFO,
							LocalizedStrings.format6(Application.GetResourceBundle(), "Unsupported project preferences database file format.", confex.getMessage()));
						
					if (!isSilent())
						JOptionPane.showMessageDialog(null,
								LocalizedStrings.format6(Application.GetResourceBundle(), "cannot.load.newer.prj.db", projectName),
								LocalizedStrings.getString(Application.GetResourceBundle(), "error"), JOptionPane.ERROR_MESSAGE);
				}
				
				throw confex;
			}
		} 
		while (bRetry);
	}
	
	private void finishLoad(boolean isInteractive, boolean firstTimePruneRun)
	{
		if(isInteractive) {
			if(userInterface != null) {
				userInterface.SetUIFrameTitle(-1);
			}
			
			uiState.update();
		}
		
		notifyProjectLoadListeners(new ProjectLoadEvent(this, 2));
		// The flag is captured before firstLoad may be cleared below, so the main frame is shown
		// only on the first load. Later loads broadcast RELOAD to the listeners and to the
		// progress report.
		boolean first = this.firstLoad;
		if(!this.firstLoad) {
			DatabaseChangeInfo dbInfo = new DatabaseChangeInfo(DatabaseChangeInfo.RELOAD);
			notifyDatabaseChanged(new DatabaseChangedEvent(caseStore.getDatabase(), dbInfo));
			ProgressReport.getInstance(this).onDatabaseChanged(dbInfo);
		} else if(userInterface != null) {
			firstLoad = false;
		}
		
		if(!firstLoad && isInteractive && userInterface != null) {
			userInterface.SetSelectedReportIndex(getLastSelectedReport());
		}

		if(isInteractive)	{
			SetActiveReportAt(getLastSelectedReport());
			
			if(first && isInteractive) {
				showMainFrame();
			}
			
			// Focus is requested later on the Swing event thread, after the frame and report have
			// been set up. Input index 0 focuses the SE field, 1 the keyword field and 2 the URL
			// field; any other value focuses nothing.
			SwingUtilities.invokeLater( new Runnable() {
				public void run()
				{
					AbstractSettingsPanel panel = Project.uiState.getSelectedPanel();
					
					if(panel != null) {
						if(!(panel instanceof OverviewRankReport))
							KeywordInputPanel.getSelectionPanel(Project.this).getKeywordField().requestFocus();
						else {
							switch(((OverviewRankReport)panel).getInputIndex()) {
								case 0:
									SEInputPanel.getInstance(Project.this).getInputField().requestFocus();
									break;
								case 1:
									KeywordInputPanel.getSelectionPanel(Project.this).getKeywordField().requestFocus();
									break;
								case 2:
									URLInputPanel.getInstance(Project.this).getInputField().requestFocus();
									break;
								default:
							}
						}
					}
				}
			});
		}
		
		loadComplete = true;
		errorHandlingActive = true;
		
		// The first-time dialog is shown once; ResetFirstTime clears the application flag before
		// the dialog opens.
		if(Application.GetFirstTime() && isInteractive) { 
			loadingFlag = true;
			Application.ResetFirstTime();
			new DialogFirstTime(this, userInterface, !Application.GetImportFromOldToNew());
		}
		
		if(isInteractive) { 
			if(userInterface != null && userInterface.IsReportAddedToUI(ProgressReport.reportTitle)) {
				userInterface.RemoveReport(ProgressReport.getInstance(this));
			}
			
			// Reminders are not started after a first-time prune run.
			if(!firstTimePruneRun) {
				Application.TryStartReminders(this);
			}
		}

	}
	 
	private boolean allTasksDone() {
		// A null or empty list gives false. The result is true only when every task reports
		// isActive.
		if (pendingEntries == null || pendingEntries.size() == 0) {
			return false;
		}
		
		Iterator iter = pendingEntries.iterator();
		while (iter.hasNext()) {
			RankCheckBase task = (RankCheckBase)iter.next();
			if (!task.isActive()) {
				return false;
			}
		}
		
		return true;
	}
	
	public HashMap ComputeOverviewPreviousPosition(HashMap rankResults, int date) {
		ProjectStorage.SEKeywordUrlDay prevKey = null;
		Iterator iterator = rankResults.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry)iterator.next();
			ProjectStorage.SEKeywordUrlDay key = (ProjectStorage.SEKeywordUrlDay)entry.getKey();
			if (key.isDay) {
				continue;
			}
			
			SimpleRankData data = (SimpleRankData)entry.getValue();
			if (data == null) {
				continue;
			}
			
			// A single lookup key is reused and mutated for each entry. This is possible because
			// it is only passed to get and never stored in the map.
			if (prevKey == null) {
				prevKey = new ProjectStorage.SEKeywordUrlDay(true, key.seId, key.keywordId, key.urlId);
			} else {
				prevKey.isDay = true;
				prevKey.seId = key.seId;
				prevKey.keywordId = key.keywordId;
				prevKey.urlId = key.urlId;
			}
			
			// Values under isDay keys must be OverviewRankData or this cast fails. The non-day
			// entry's position becomes the previous position of the matching isDay entry. The map
			// is changed in place and returned.
			OverviewRankData prevData = (OverviewRankData)rankResults.get(prevKey);
			if (prevData != null) {
				prevData.SetPrevPosition(data.GetPosition());
			}
		}
		return rankResults;
	}

	/**
	 * Queries the rank data for the given ids in chunks.
	 *
	 * @throws SQLite.Exception 
	 * @throws ConfigurationException 
	 */
	private void fillRankData(DatabaseAccess dae, Collection selectedSEKeysIds, RankDataResultSet data, int prevDate, int date) throws SQLite.Exception, ConfigurationException {
		if (selectedSEKeysIds == null || selectedSEKeysIds.size() == 0) 
		{
			return;
		}
		
		final int chunk = 1000;
		StringBuffer ids = new StringBuffer();
		ResultSet rs = new ResultSet();
		int i = 0;
		
		Iterator iterator = selectedSEKeysIds.iterator();

		while (iterator.hasNext()) 
		{			
			ids.append(iterator.next());
			
			// The flush test runs before the increment, so a chunk is sent only once the 1002nd id
			// has been appended, and no comma follows that id. For example, 2500 ids go out as
			// queries of 1002, 1002 and 496 ids.
			if (i++ > chunk) {
				dae.queryBetween(SqlStatements.selectRankDataForDates(ids.toString(),date,prevDate),
						rs, new JulianDay(prevDate), new JulianDay(date), false);
				
				ids = new StringBuffer();
				i = 0;
				
				rs.PopulateResultSet(data);
				// rs is reused for every chunk, so it is emptied after copying into data;
				// otherwise the next chunk's rows would be added on top of rows already copied.
				rs.CleanupAll();
				
			} else {
				if (iterator.hasNext()) {
					ids.append(",");
				}
			}
		}
		
		// This sends the remainder. It is empty, and skipped, when the last id itself triggered a
		// flush.
		if (ids.length() > 0) {
			dae.queryBetween(SqlStatements.selectRankDataForDates(ids.toString(),date,prevDate),
					rs, new JulianDay(prevDate), new JulianDay(date), false);
			rs.PopulateResultSet(data);
			rs.CleanupAll();
		}
	}
	
	/**
	 * Queries the rank data for the given ids in chunks; without a database access
	 * the queries run through the project databases.
	 *
	 * @throws SQLite.Exception 
	 */
	private void fillRankDataFromArray(DatabaseAccess dac, int[] selectedSEKeysIds, RankDataResultSet data, 
			int prevDate, int date) throws SQLite.Exception, ConfigurationException {
		if (selectedSEKeysIds == null || selectedSEKeysIds.length == 0) {
			return;
		}
		
		final int chunk = 1000;
		StringBuffer ids = new StringBuffer();
		ResultSet rs = new ResultSet();
		int i = 0;
		for (int j=0; j<selectedSEKeysIds.length; j++) {
			ids.append(Integer.toString(selectedSEKeysIds[j]));
			// This uses the same chunking as fillRankData: a flush on the 1002nd id with no
			// trailing comma, and the counter reset afterwards.
			if (i++ > chunk) {
				final String firstQuery = SqlStatements.selectRankDataForDates(ids.toString(),date,prevDate);
				if (dac != null) {
					dac.queryBetween(firstQuery, rs, new JulianDay(prevDate), new JulianDay(date), false);
				} else {
					// Without a DatabaseAccess the query runs inside readDatabases. A
					// ConfigurationException there is only logged, so that chunk adds no rows and
					// the method carries on.
					readDatabases(new ProjectDataAccess() {
						@Override
						public void execute() throws SQLite.Exception {
							try {
								queryBetween(firstQuery, rs, new JulianDay(prevDate), new JulianDay(date), false);
							} catch (ConfigurationException ex) {
								AbstractApplication.logError(Level.INFO, "ExecuteDateComparisonQuery errror: " + firstQuery, ex);
							}
						}
						
						@Override
						public String getTitle() {
							return "ExecuteDateComparisonQuery";
						}
					});
				}
				
				rs.PopulateResultSet(data);
				rs.CleanupAll();
				ids = new StringBuffer();
				i = 0;
			} else {
				if (j < selectedSEKeysIds.length - 1) {
					ids.append(",");
				}
			}
		}
		
		if (ids.length() > 0) {
			final String lastQuery = SqlStatements.selectRankDataForDates(ids.toString(),date,prevDate);
			if (dac != null) {
				dac.queryBetween(lastQuery, rs, new JulianDay(prevDate), new JulianDay(date), false);
			} else {
				readDatabases(new ProjectDataAccess() {
					@Override
					public void execute() throws SQLite.Exception {
						try {
							queryBetween(lastQuery, rs, new JulianDay(prevDate), new JulianDay(date), false);
						} catch (ConfigurationException ex) {
							AbstractApplication.logError(
									Level.INFO, "ExecuteDateComparisonQuery errror: " + lastQuery, ex);
						}
					}
					
					@Override
					public String getTitle() {
						return "ExecuteDateComparisonQuery";
					}
				});
			}
			
			rs.PopulateResultSet(data);
			rs.CleanupAll();
		}
	}	
	
	/**
	 * @throws SQLite.Exception 
	 */
	public HashMap ComputeOverviewRankData(DatabaseAccess dae, Collection domains, 
			Object selectedSESetIds, int date, int prevDate,
			boolean excel, SimpleSEKeywordURLResultSet selectedUrlKeywordSetIds) throws SQLite.Exception, ConfigurationException {
		return ComputeOverviewRankData(dae, domains, selectedSESetIds, 
				date, prevDate, excel, 
				selectedUrlKeywordSetIds, null, null, null);
	}
	
	/**
	 * @throws SQLite.Exception 
	 */
	public HashMap ComputeOverviewRankData(DatabaseAccess dae, Collection domains, 
			Object selectedSESetIds, int date, int prevDate,
			boolean excel, SimpleSEKeywordURLResultSet selectedUrlKeywordSetIds,
			Collection selectedUrls, Collection selectedDomains, ArrayList customRanks) 
			throws SQLite.Exception, ConfigurationException {
		HashMap USETById = new HashMap();

		RankDataResultSet rankData = new RankDataResultSet(date, 3);
		
		// maps keep track to easily get a list of domain pages based on url string
		HashMap acceptedPages = new HashMap();
		HashMap rejectedPages = new HashMap();
		
		if (selectedSESetIds instanceof Collection) {
			// When customRanks is given, -1 is passed in place of the current date, and the
			// current-date entries come from customRanks, stored under date.
			fillRankData(dae, (Collection)selectedSESetIds, rankData, 
					prevDate, (customRanks != null) ? -1 : date);
		} else if (selectedSESetIds instanceof int[]) {
			fillRankDataFromArray(dae, (int[])selectedSESetIds, rankData, 
					prevDate, (customRanks != null) ? -1 : date);
		} else {
			// Only a Collection or an int[] of ids is accepted. Any other value, null included,
			// gives an empty map.
			return USETById;
		}
		
		if (customRanks != null) {
			Iterator iter = customRanks.iterator();
			while (iter.hasNext()) {
				RankData data = (RankData)iter.next();
				rankData.PutKeyValue(Integer.valueOf(date), data);
			}
		}
		
		HashtableResultSet tableHash = new HashtableResultSet(new int[] 
					{ 0, -1, 1 }, true, false);
		
		final FoundURLsResultSet urlPages = GetStorage().loadFoundURLs(dae);

		HashtableResultSet rankResults = buildRankResults(tableHash, rankData, dae, 3, null, selectedUrlKeywordSetIds,
				date, urlPages, prevDate, domains, selectedDomains, selectedUrls, new IntHashTable());

		final DoubleHashtableResultSet aliases = GetStorage().getDomainAliases(dae);
				
		Iterator iterator = rankResults.GetKeys().iterator();
		while (iterator.hasNext()) {
			ProjectStorage.SEKeywordUrlDay key = (ProjectStorage.SEKeywordUrlDay)iterator.next();
			
			final Collection entries = rankResults.GetValues(key);
			if (entries == null) {
				continue;
			}
			
			final Iterator it = entries.iterator();	
			while (it.hasNext()) {
				final SimpleRankData entry = (SimpleRankData)it.next();
				
				int position = entry.GetPosition();
				
				String urlEntry = null;
				if (entry instanceof OverviewRankData) {
					final OverviewRankData overviewData = (OverviewRankData)entry;
					urlEntry = overviewData.GetURL();
				} else {
					int urlId = entry.GetURLID();
					ProjectStorage.SEKeywordURL seKeywordUrl = (ProjectStorage.SEKeywordURL)selectedUrlKeywordSetIds.GetValue(entry.GetSEKeyURLId());
					if (seKeywordUrl != null) {
						urlId = seKeywordUrl.mURLID;
					}
					
					urlEntry = GetURLText(urlPages, urlId);
				}
				
				if (urlEntry == null || urlEntry.length() == 0) {
					continue;
				}
				
				int urlId = entry.GetURLID();
				
				IntHashSet matchedIds = null;
				if (urlId != -1) {
					matchedIds = GetStorage().getMatchedURLIdSet(urlId, dae);
				}
				
				Collection values = (matchedIds != null) ? matchedIds.getKeysInteger() : domains;

				final Iterator domainIter = values.iterator();
				while (domainIter.hasNext()) {
					final Object obj = domainIter.next();
					
					DomainPage domain = null;
					if (obj instanceof Integer) {
						Integer id = (Integer)obj;
						domain = GetStorage().getDomainPages(dae).GetPageForId(id);
					} else {
						domain = (DomainPage)obj;
					}
					
					if (domain == null) {
						continue;
					}
					
					// The key keeps isDay from the source key, so day and non-day entries for the
					// same domain are ranked separately.
					ProjectStorage.SEKeywordUrlDay domainKey = new ProjectStorage.SEKeywordUrlDay(key.isDay, key.seId, key.keywordId, domain.GetId());
					
					SimpleRankData inList = (SimpleRankData)USETById.get(domainKey);
						
					// Caches the matchesPage outcome per URL string and domain, so each pair is
					// tested at most once however many rank entries share that URL.
					HashSet accepts = (HashSet)acceptedPages.get(urlEntry);
					if (accepts == null) {
						accepts = new HashSet();
						acceptedPages.put(urlEntry, accepts);
					}
					
					if (!accepts.contains(domain)) {
						HashSet rejects = (HashSet)rejectedPages.get(urlEntry);
						if (rejects == null) {
							rejects = new HashSet();
							rejectedPages.put(urlEntry, rejects);
						}
						
						if (!rejects.contains(domain)) {
							boolean match = true;
							// When the URL id resolved to matched ids, the domains already come
							// from that set, so no page matching is done and the domain counts as
							// a match.
							if (matchedIds == null) {
								match = AbstractRankTask.matchesPage(domain.GetDomainName(),
										aliases, GetStorage().getDomainList(), domain.GetPage(), urlEntry);
							}
							
							if (match) {
								accepts.add(domain);
							} else {
								rejects.add(domain);
								continue;							
							}
						} else {
							continue;
						}
					}
						
					final boolean tryReplace = ((position >= 0) ? true : false);
					// Keeps the best position per domain key. A stored negative position is always
					// replaced. A new entry replaces a non-negative one only if its own position
					// is non-negative and smaller. For example, stored 5 and new 3 gives 3; stored
					// -1 and new 7 gives 7; stored 4 and new -1 keeps 4.
					if (inList == null || inList.GetPosition() < 0 
								|| (position < inList.GetPosition() && tryReplace)) {
						inList = entry;
					}
						
					if (inList == null) {
						continue;
					}

					USETById.put(domainKey, inList);
				}
			}
		}

		return USETById;
	}

	
	private void clearSEKeyUpdates()
	{
		if (pendingUpdates == null)
		{
			pendingUpdates = new ArrayList();
		}
		pendingUpdates.clear();
	}
	
	private void addSEKeyUpdate(int seId, int keywordId)
	{
		if (pendingUpdates == null)
		{
			pendingUpdates = new ArrayList();
		}
		pendingUpdates.add(new SEKey(seId, keywordId));
	}
	

	
	public void TryChangeDatabase() {
		// remember whether the project database changed
		databaseChanged = caseStore.refresh(projectName);
	}

	/**
	 * constructor for Project class
	 */
	private Project(String project_name)
	{
		// Delegates with true as the second argument.
		this(project_name, true);
	}
	
	
	
} // class Project
