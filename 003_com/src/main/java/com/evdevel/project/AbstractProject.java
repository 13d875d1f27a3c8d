/*
 * Holds the state of one open project and offers static helpers used across projects. Each
 * database read or update is posted to one shared worker, dbEngine, after
 * checkDatabaseAvailability. Outside server mode, a ConfigurationException is kept in static state
 * that blocks later jobs until clearErrors or resetState. A LockException goes to the lock
 * handlers, and the job is reposted when the handler returns 0. Project preferences from
 * GetProjectStorage() drive proxy selection, report folders and the mail client. Keyword-analysis
 * results are read from per-URL folders on disk and colored through ProjectContainsKeyword.
 * Rename, delete and template or scheduler restoration work on the application storage and prompt
 * through JOptionPane dialogs.
 */
package com.evdevel.project;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.awrserver.LockException;
import com.evdevel.awrserver.db.DeleteProjectStatus;
import com.evdevel.awrserver.db.ProjectOperationFailed;
import com.evdevel.bookmarks.BookmarkStore;
import com.evdevel.charts.ChartStyleProvider;
import com.evdevel.db.SettingsHolder;
import com.evdevel.db.ExpiringCache;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.db.schema.DbSchemaUpgradeTool;
import com.evdevel.db.ProjectDatabase3;
import com.evdevel.db.ApplicationDatabase;
import com.evdevel.db.ProjectDbApi;
import com.evdevel.db.DatabaseContainer;
import com.evdevel.db.BackupDatabase;
import com.evdevel.db.ProjectContext;
import com.evdevel.db.ProjectSession;
import com.evdevel.db.SqlQueries;
import com.evdevel.emailclient.EmailAccount;
import com.evdevel.emailclient.MailFolder;
import com.evdevel.event.ChangeFlags;
import com.evdevel.event.DatabaseChangedEvent;
import com.evdevel.event.ProjectLoadEvent;
import com.evdevel.event.ProjectLoadListener;
import com.evdevel.ApplicationBase2;
import com.evdevel.ReportSettings;
import com.evdevel.keywordanalyzer.AnalysisSettings;
import com.evdevel.keywordanalyzer.KeywordAnalyzerReport;
import com.evdevel.keywordanalyzer.SiteDownloader;
import com.evdevel.keywordanalyzer.Website;
import com.evdevel.keywordanalyzer.WebsiteURL;
import com.evdevel.reports.AbstractReportGenerator;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.resultset.ReportTemplatesResultSet;
import com.evdevel.resultset.ResultSet;
import com.evdevel.cron.CronScheduler;
import com.evdevel.cron.TaskScheduler;
import com.evdevel.marker.Tagged;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.settings2.ScheduleTemplate;
import com.evdevel.ui.AbstractProjectChooserDialog;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.DatabaseDelegate;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.ui.util.DisplayMessagePanel;
import com.evdevel.ui.ChoiceGroup;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.JulianDay;
import com.evdevel.util.ProxySettings;
import com.evdevel.util.ProxySettingsGroup;
import com.evdevel.util.FileUtils;
import com.evdevel.util.OsDetector;
import com.evdevel.util.UrlNormalizer;
import com.evdevel.util.JulianDayCache;
import com.evdevel.util.ConfigurationListener;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.keywordanalyzer.PageAnalyzer;
import com.evdevel.util.keywordanalyzer.ScoreFormat;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public abstract class AbstractProject {
		
	/**
	 * Preference key for the global-folder flag; it is read with default true, so a project
	 * without the key saves reports into the global folder.
	 */
	public static final String REPORTS_GLOBAL_FOLDER_KEY = "kUseGlobalReportsSaveFolder";
	public static final String REPORTS_SAVE_FOLDER_KEY = "ReportsSaveFolder";
	
	public abstract void SetActiveReportAt(int selectedIndex);
	
	protected String projectName;
	protected int projectId ;
	private boolean analysisMode = false;
	protected static final ResourceBundle resourceBundle = AbstractApplication.getResourceBundle();
	protected AbstractProjectChooserDialog projectChooserDialog;
	
	/**
	 * The name goes through setProjectName so the shared worker learns it too, and the id stays
	 * INVALID_ID until a subclass loads the project. uiState is static, so each construction
	 * replaces the group seen by every instance with ChoiceGroup.getInstance().
	 */
	public AbstractProject(String projectName){
		super();
		setProjectName(projectName);
		uiState = ChoiceGroup.getInstance();
		projectId = INVALID_ID;
	}
	
	/**
	 * The project the static error handlers act on: handleConnectionFailure cancels its analysis
	 * and stops its gathering, and getCurrentProjectName reads its name. It is null after
	 * clearCurrentProject.
	 */
	protected static AbstractProject currentProject;
	
	
	public abstract boolean TryLoadProject(boolean silentUpgrade) throws ConfigurationException ;
	
	public abstract ArrayList GetReportTemplates();
	
	/**
	 * Also pushes the name into the shared worker, which therefore holds whichever name was set
	 * last, across all instances.
	 */
	protected void setProjectName(String prjName){
		projectName = prjName;
		dbEngine.setProjectName(projectName);
	}
	
	protected static ChoiceGroup uiState;
	
	
	
	public static void clearCurrentProject()
	{
		currentProject = null;
	}
	
	public abstract AbstractUserInterface GetUserInterface();
	
	public abstract void NotifyAllChanged() ;
	
	
	public abstract boolean IsInstanceUpdateRunning();
	
	public abstract void StopGathering();
	
	public void setUseGlobalReportsSaveFolder(boolean use) 
	{
		GetProjectStorage().setBooleanPreference( REPORTS_GLOBAL_FOLDER_KEY, use);
	}
	
	/**
	 * Only the first 64 characters of the trimmed name are checked; anything beyond that is cut
	 * off, not rejected. Example: "  .notes " trims to ".notes", passes the ASCII loop and fails
	 * the leading-dot rule, so it returns false. "Café" fails at 'é', whose code is 0xE9, above
	 * 0x7F.
	 */
	public static boolean isValidProjectName(String projectName) {
		String prjName = projectName.trim();
		if (prjName.length() > 64) 
		{
			prjName = prjName.substring(0, 64);
		}
		//for now reject non ascii chars
		for (int i = 0; i < prjName.length(); i++) 
		{
			if (prjName.charAt(i)> 0x7F)
			{ 
				return false; 
			}
		}

		if (!FileUtils.isValidFileName(prjName) || prjName.startsWith("."))
		{
			return false;
		}

		return true;
	}
	
	/**
	 * True while application storage reports this project's backup file as locked.
	 */
	public boolean isRestoreRunning(){
		return AbstractApplication.GetApplicationStorage().isBackupFileLocked(projectName);
	}
	
	/**
	 * Returns true while that lock is held. The warning dialog is shown only when no batch update
	 * is active, so an update sees the result without a dialog.
	 */
	public boolean checkRestoreRunning(){
		if(isRestoreRunning()){
			if(!isUpdateActive()) {
				JOptionPane.showMessageDialog(GetUIFrame(), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "backup.restore.is.running"), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE);
			}
			return true;	
		}
		return false;
	}

	public boolean getUseGlobalReportsSaveFolder() 
	{
		return GetProjectStorage().getBooleanPreference(REPORTS_GLOBAL_FOLDER_KEY, true);
	}
	
	/**
	 * Returns null when there are no preferences. A missing global flag means "use global"; the
	 * stored flag is "true" or "false", as setBooleanPreference writes it.
	 */
	public static String resolveReportsFolder(String projectName, HashtableResultSet preferences)
	{
		if(preferences == null) {
			return null;
		}
		// Global is the default, and only a stored value that is not "true" (Boolean.parseBoolean
		// ignores case) selects the per-project branch. Example: a flag of "false" with no
		// ReportsSaveFolder gives <application folder>/reports/<projectName>. A stored
		// ReportsSaveFolder replaces that path outright.
		boolean useGlobal = true;
		String reportsPath = null;
		String useGlobalPref = ProjectBase.getStoredValue(
				AbstractProject.REPORTS_GLOBAL_FOLDER_KEY, preferences);
		if (useGlobalPref != null) 
		{
			useGlobal = Boolean.parseBoolean(useGlobalPref);
		}
		if (!useGlobal) {
			reportsPath = AbstractApplication.GetApplicationFolder() + File.separator + "reports" + File.separator + projectName;
			String reportSavePath = ProjectBase.getStoredValue( AbstractProject.REPORTS_SAVE_FOLDER_KEY, preferences);
			if (reportSavePath != null) 
			{
				reportsPath = reportSavePath;
			}
		} 
		else 
		{
			// The global branch asks the running application instance to build the path from the
			// project name.
			reportsPath = AbstractApplication.GetCurrentInstance()
					.GetGlobalReportsPath(projectName);
		}
		return reportsPath;
	}
	
	/**
	 * A null project gives null. Otherwise the project's stored preferences feed the overload
	 * above, which also returns null when GetPreferences() yields null.
	 */
	public static String resolveReportsFolder(ProjectInformation project){
		if(project == null) {
			return null;
		}
		HashtableResultSet preferences = project.GetPreferences();
		return resolveReportsFolder(project.GetProjectName(), preferences);
	}

	public abstract String GetReportsSaveFolder();

	/**
	 * @return Returns the id.
	 */
	public int GetID() {
		return projectId;
	}
	
	/**
	 * @return Returns the name.
	 */
	public String getProjectName() {
		return projectName;
	}
	
	/**
	 * Looks the description up by this instance's id in the full project list from application
	 * storage, so it depends on GetID() having been set by a load.
	 */
	public String getProjectDescription(){
		ApplicationBase2 applicationStorage = AbstractApplication.GetApplicationStorage();
		ProjectResultSet projects = applicationStorage.getProjects(null);
		return projects.GetProjectDescription(GetID());
	}
	
	public static void updateProjectSchedulers(int projectId, String projectName, ApplicationBase2 appStorage){
		// The locale is passed on as null, so copyInto receives no locale name.
		updateProjectSchedulers(projectId, projectName, null, appStorage);
	}
	
	/**
	 * Null and disabled scheduler entries are skipped. Without a project name, each enabled
	 * scheduler is only updated in storage. With a name, Windows always copies the entry under the
	 * new name and locale, while other systems copy only templates still flagged old. An old
	 * template then has the flag cleared and is written back.
	 */
	public static void updateProjectSchedulers(int projectId, String projectName, String localeName, ApplicationBase2 appStorage){
		ArrayList schedulers = null;
		schedulers = new ArrayList();
		AbstractApplication.LoadProjectSchedulers(schedulers, projectId, false, appStorage);
		for(Iterator it  = schedulers.iterator(); it.hasNext();) {
			ScheduleTemplate st = (ScheduleTemplate) it.next();
			if(st==null || !st.isEnabled()) {
				continue;
			}
			if (projectName == null ){
				st.updateIn(appStorage);
			}
			else {
				if (OsDetector.isWindows() || (!OsDetector.isWindows() && st.isOldTemplate())){
					st.copyInto(appStorage, projectName, localeName);
				}
				if (st.isOldTemplate()){
					st.setOldTemplate(false);
					st.writeTo(appStorage);
				}
			}
			
		}
	}

	//project delete used on rename as well
	private static boolean confirmAndDeleteProject(String projectName, ApplicationBase2 appStorage)
	{
		// Cancelling the confirmation leaves everything untouched and returns false. After OK, the
		// project row is removed by id when the name resolves to a positive id, and then the
		// database and folder are deleted by name. A null status, or either part left behind,
		// shows an error naming the directory (null when the status is null) and returns false.
		if ( JOptionPane.showConfirmDialog( null,
				LocalizedStrings.format(resourceBundle, "project.dialog.warning.text", projectName),
				LocalizedStrings.getString(resourceBundle, "warning" ),
				JOptionPane.OK_CANCEL_OPTION )!= JOptionPane.OK_OPTION)
		{
			return false;		
		}

		//delete the DB and project folder
		int projId = appStorage.getProjects(null).GetIdForProjectName(projectName);
		if(projId>0) {
			appStorage.deleteProjectById(projId);
		}
		boolean prjDeleteSuccess = true;
		DeleteProjectStatus status = appStorage.deleteProject(projectName);

		if (status==null ||!status.IsProjectDbDeleted() || !status.IsProjectDirDeleted())
		{
			JOptionPane.showMessageDialog(	null,
					LocalizedStrings.format(resourceBundle, "project.warning.delete",
							status==null ?null:status.GetProjectDirectory()),
					LocalizedStrings.getString(resourceBundle, "error") ,
					JOptionPane.ERROR_MESSAGE);
			prjDeleteSuccess =  false;			
		}
		return prjDeleteSuccess;
	}
	

	/**
	 * Returns false without changes when the user answers No, when the new name is not a valid
	 * file name, or when the old name is in a running update's project filter. A new name that is
	 * already listed (an orphan) must first be deleted through confirmAndDeleteProject.
	 */
	public static boolean renameProject(int prjId, String newName, ProjectResultSet prjResultSet, ApplicationBase2 appStorage) {
		String localName =prjResultSet.GetProjectName(prjId);
		String question = LocalizedStrings.format(AbstractProject.resourceBundle, "prj.change", localName, newName);
		String note = LocalizedStrings.getString(AbstractProject.resourceBundle, "prj.schedule.note");
		if (JOptionPane.showConfirmDialog(null, new DisplayMessagePanel(question, note), LocalizedStrings.getString(AbstractProject.resourceBundle, "warning"), JOptionPane.YES_NO_OPTION)== JOptionPane.NO_OPTION)
		{
			return false;
		}
		if (!FileUtils.isValidFileName(newName)) {
			String message = LocalizedStrings.getString(AbstractProject.resourceBundle, "pm.failed.to.rename.project.invalid.name");					
			JOptionPane.showMessageDialog(null, message, LocalizedStrings.getString(AbstractProject.resourceBundle, "error"), JOptionPane.ERROR_MESSAGE);	
			return false;
		}
		if (isProjectInFilter(localName)) {
			String message = LocalizedStrings.format(AbstractProject.resourceBundle, "pm.failed.to.rename.project.update", localName);					
			JOptionPane.showMessageDialog(null, message, LocalizedStrings.getString(AbstractProject.resourceBundle, "error"), JOptionPane.ERROR_MESSAGE);	
			return false;
		}
		//cover the case with existing name which is an orphan
		if (prjResultSet.ContainsProjectName(newName))
		{
			if (!AbstractProject.confirmAndDeleteProject(newName, appStorage)) 
			{
				return false;
			}
		}
		// After the storage rename succeeds, a copy of the project info under the new name is
		// saved with key "2" set to JulianDay(-1), and the enabled schedulers move to the new
		// name. Any exception in these steps is logged and gives false.
		try {
			if(!appStorage.renameProject(localName, newName, false).IsSuccess()) {
				return false;
			}
			ProjectInformation originalProjectInfo = prjResultSet.GetProjectInfo(prjId);
			ProjectInformation newProjectInfo = new ProjectInformation(newName, originalProjectInfo);
			(newProjectInfo.GetGeneralInformation()).put("2", new JulianDay(-1));
			appStorage.updateProject(newProjectInfo);
			updateProjectSchedulers(prjId, newName, localName, appStorage);
		} catch (Exception e) {
			AbstractApplication.log(Level.INFO, "Failed to rename the project [" + localName + "] " + e.getMessage(), e);
			return false;
		}
		return true;
	}
	
	private static ArrayList projectNameFilter;
	
	/**
	 * Matches only while a batch update is active. It returns false when the name or the filter is
	 * null or the filter is empty; otherwise it needs an exact, case-sensitive match with a filter
	 * entry.
	 */
	public static boolean isProjectInFilter(String projectName)
	{
		if(!isUpdateActive())
		{
			return false;
		}
		if ((projectName == null) || projectNameFilter == null) {
			return false;
		}
		if (projectNameFilter.size() == 0) {
			return false;
		}
		for (Iterator it = projectNameFilter.iterator(); it.hasNext();) {
			if (projectName.equals((String) it.next())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns true while a batch update is active; the warning dialog appears only when the
	 * application shows a UI.
	 */
	public boolean checkUpdateRunning() {
		if(isUpdateActive())
		{
			if (AbstractApplication.ShowUI())
			{
				ResourceBundle resourceBundle = AbstractApplication.getResourceBundle();
				JOptionPane.showMessageDialog(GetUIFrame(), LocalizedStrings.getString(resourceBundle, "update.is.running.this"), LocalizedStrings.getString(resourceBundle, "warning"), JOptionPane.WARNING_MESSAGE);
			}
			return true;
		}
		return false;
	}
	
	
	/**
	 * Evicts this project's cached entries and re-arms the static error handling, so the next
	 * connection failure is reported again. It clears the recorded configuration and database-lock
	 * errors, but localLockError is left as is. It then runs execute() on each storage that is
	 * present and marks the project for refresh.
	 */
	public void resetState(){
		ExpiringCache.evictGroupFor(projectName);
		connectionErrorReported = true;
		errorHandlingActive = true;
		configurationError = null;
		dbLockError = null;
		DatabaseContainer dbContainer = GetMonthStorage();
		if(dbContainer != null){
			dbContainer.execute();
		}
		ProjectBase projectBase = GetProjectStorage();
		if(projectBase != null){
			projectBase.execute();
		}
		needsRefresh = true;
	}
	
	/**
	 * Restores the project report templates and schedulers that are missing from the application storage.
	 */
	public void restoreTemplatesAndSchedulers(){
		// Only templates that are neither global nor already in application storage are recreated.
		// A single template instance is reused for each one: it is filled from the stored template
		// and given this project's reports folder. Its id is set to -1, the INVALID_ID value,
		// before it is stored.
		ArrayList projectTemplates = GetProjectStorage().loadReportTemplates(GetID());
		ArrayList appTemplates = AbstractApplication.GetApplicationStorage().getProjectTemplates2(GetID());
		AbstractReportTemplate templateInstance = createReportTemplate();
		for (Iterator it = projectTemplates.iterator(); it.hasNext();) {
			ReportUITemplate template = (ReportUITemplate) it.next();
			if (template.IsGlobal() || appTemplates.contains(template)) {
				continue;
			}
			templateInstance.setId(template.GetId());
			templateInstance.setTemplateName(template.GetName());
			templateInstance.setGlobal(template.IsGlobal());
			templateInstance.setBasePath(template.GetDescription());
			templateInstance.applyProject(this);
			templateInstance.setPath(GetReportsSaveFolder());
			templateInstance.setId(-1);
			templateInstance.store(this, AbstractApplication.GetApplicationStorage().getStorage());
		}
		// Scheduler kinds 0, 1 and 3 are each rebuilt only when application storage has no
		// template id for them (-1) and the project's stored scheduler has at least one key. A
		// rebuilt scheduler gets id -1. It is inserted on Yes or when no UI is shown, and on No it
		// is written disabled instead of being dropped.
		int answer = JOptionPane.NO_OPTION;
		// the answer given for the first scheduler is reused by the others
		boolean askUser = true;
		if (AbstractApplication.GetApplicationStorage().getSchedulerTemplateIdFor(GetID(), 0) == -1) {
			int schedulerId = GetProjectStorage().getSchedulerId(0);
			ScheduleTemplate scheduler;
			// Windows builds a TaskScheduler and other systems a CronScheduler, each bound to this
			// project before its result set is read.
			if (OsDetector.isWindows()) {
				scheduler = new TaskScheduler(schedulerId, GetID(), getProjectName(), 0, AbstractApplication.GetApplicationStorage());
				scheduler.setProject(this);
			} else {
				scheduler = new CronScheduler(schedulerId, GetID(), getProjectName(), 0, AbstractApplication.GetApplicationStorage());
				scheduler.setProject(this);
			}
			if (scheduler.getResultSet().GetKeys().size() > 0) {
				scheduler.setId(-1);
				if (AbstractApplication.ShowUI()) {
					answer = JOptionPane.showConfirmDialog(AbstractUserInterface.getMainWindow(),
							LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "restore.scheduler"), "Info", JOptionPane.YES_NO_OPTION);
				} else {
					answer = JOptionPane.YES_OPTION;
				}
				if (answer != JOptionPane.NO_OPTION) {
					scheduler.insertInto(AbstractApplication.GetApplicationStorage());
				} else {
					scheduler.setEnabled(false);
					scheduler.writeTo(AbstractApplication.GetApplicationStorage());
				}
				askUser = false;
			}
		}
		if (AbstractApplication.GetApplicationStorage().getSchedulerTemplateIdFor(GetID(), 1) == -1) {
			int schedulerId = GetProjectStorage().getSchedulerId(1);
			ScheduleTemplate scheduler;
			if (OsDetector.isWindows()) {
				scheduler = new TaskScheduler(schedulerId, GetID(), getProjectName(), 1, AbstractApplication.GetApplicationStorage());
				scheduler.setProject(this);
			} else {
				scheduler = new CronScheduler(schedulerId, GetID(), getProjectName(), 1, AbstractApplication.GetApplicationStorage());
				scheduler.setProject(this);
			}
			if (scheduler.getResultSet().GetKeys().size() > 0) {
				scheduler.setId(-1);
				if (askUser) {
					if (AbstractApplication.ShowUI()) {
						answer = JOptionPane.showConfirmDialog(AbstractUserInterface.getMainWindow(),
								LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "restore.scheduler"), "Info", JOptionPane.YES_NO_OPTION);
					} else {
						answer = JOptionPane.YES_OPTION;
					}
				}
				if (answer != JOptionPane.NO_OPTION) {
					scheduler.insertInto(AbstractApplication.GetApplicationStorage());
				} else {
					scheduler.setEnabled(false);
					scheduler.writeTo(AbstractApplication.GetApplicationStorage());
				}
			}
		}
		if (AbstractApplication.GetApplicationStorage().getSchedulerTemplateIdFor(GetID(), 3) == -1) {
			int schedulerId = GetProjectStorage().getSchedulerId(3);
			ScheduleTemplate scheduler;
			if (OsDetector.isWindows()) {
				scheduler = new TaskScheduler(schedulerId, GetID(), getProjectName(), 3, AbstractApplication.GetApplicationStorage());
				scheduler.setProject(this);
			} else {
				scheduler = new CronScheduler(schedulerId, GetID(), getProjectName(), 3, AbstractApplication.GetApplicationStorage());
				scheduler.setProject(this);
			}
			if (scheduler.getResultSet().GetKeys().size() > 0) {
				scheduler.setId(-1);
				if (askUser) {
					if (AbstractApplication.ShowUI()) {
						answer = JOptionPane.showConfirmDialog(AbstractUserInterface.getMainWindow(),
								LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "restore.scheduler"), "Info", JOptionPane.YES_NO_OPTION);
					} else {
						answer = JOptionPane.YES_OPTION;
					}
				}
				if (answer != JOptionPane.NO_OPTION) {
					scheduler.insertInto(AbstractApplication.GetApplicationStorage());
				} else {
					scheduler.setEnabled(false);
					scheduler.writeTo(AbstractApplication.GetApplicationStorage());
				}
			}
		}
		// Saves the project storage once, after all templates and schedulers are handled.
		GetProjectStorage().saveChanges();
	}
	
	public abstract Object GetFeatureNotAvailableMessage();
	
	protected abstract AbstractReportTemplate createReportTemplate();
	
	public abstract void SavePrefs();
	
	public abstract boolean ShowUIExportRankEvolutionDialog(ChartStyleProvider chart);
	
	// worker that runs the database jobs
	protected static final ProjectWorkerManager dbEngine =
		ProjectWorkerManager.getInstance();
	
	private Vector projectListeners = new Vector();
	
	/**
	 * These error fields are static, so a failure seen by one project blocks jobs for every
	 * project until cleared. dbLockError gates project jobs and localLockError gates
	 * application-settings jobs, chosen by the lock flag of checkDatabaseAvailability.
	 */
	private static ConfigurationException configurationError = null;
	protected static LockException dbLockError = null;
	protected static LockException localLockError = null;
	protected static boolean errorHandlingActive = false;
	/**
	 * True means the next qualifying connection failure is still reported. handleConnectionFailure
	 * sets it false after reporting, and resetState sets it back.
	 */
	private static boolean connectionErrorReported = true;
	
	/**
	 * Static batch-update flag; while it is set, isProjectInFilter can block project changes and
	 * checkUpdateRunning returns true.
	 */
	protected static boolean updateActive = false;
	
	protected boolean needsRefresh;
	
	protected Vector reportList = null;
	
	protected Vector dataList;
	
	public static boolean globalFlag = false;
	
	public static final String ANALYSIS_DATA = "AnalysisData";
	/**
	 * Legacy project preference: use the global proxy instead of the project specific proxy.
	 * 
	 * @see com.evdevel.util.ProxySettings
	 */
	public static final String USE_GLOBAL_PROXY_KEY = "AbstractProject.kUseGlobalProxy";
	/**
	 * Default value for the USE_GLOBAL_PROXY setting.
	 * @see #USE_GLOBAL_PROXY_KEY
	 */	
	public static final boolean USE_GLOBAL_PROXY_DEFAULT = true;
	public abstract AbstractProjectChooserDialog GetProjectChooserDialog();
	
	public static final String LAST_SELECTED_REPORT_KEY = "LastSelectedReport";
	
	public abstract void PreLoad();
	
	/**
	 * Creates a new project
	 */
	public abstract boolean CreateProject(String projectName, Collection outputNames, Collection formats, Collection inputs, Hashtable ftpProfiles, Collection mailProfiles, boolean useGlobalDefaults) ;
	
	//used for cases where no id apply
	public static final int INVALID_ID = -1;
	
	public abstract void ShowManageProxies();
	
	public abstract Hashtable GetExportPreferences();
	
	public abstract Collection GetExportClientEmails();
	
	
	/**
	 * When false, notifyDatabaseChanged drops every event before any UI dispatch.
	 */
	private boolean notificationsEnabled = true;
	
	public void setNotificationsEnabled(boolean notificationsEnabled) {
		this.notificationsEnabled = notificationsEnabled;
	}

	public boolean isNotificationsEnabled() {
		return notificationsEnabled;
	}

	/**
	 * Events are ignored when notifications are off, the event is null or no UI is shown. The
	 * selected panel receives the change info first, and then the whole group fires it.
	 */
	public void notifyDatabaseChanged(DatabaseChangedEvent event) {
		if(!notificationsEnabled) return;
		
		if(event == null || !AbstractApplication.ShowUI()){
			return;
		}
		AbstractSettingsPanel panel = uiState.getSelected();
		if(panel != null){
			AbstractApplication.log(Level.FINEST, "NotifyDatabaseChanged ChangeInfo: " + event.getDatabaseChangeInfo());
			panel.dispatchEvent(event.getDatabaseChangeInfo());
		}
		uiState.fireEvent(event.getDatabaseChangeInfo());
	}
	
	public void notifyFlagsChanged(ChangeFlags changed)	{
		if(changed == null) {
			return;
		}
		// Wraps the flags in an event tied to the month storage's database, so GetMonthStorage()
		// must not be null here.
		this.notifyDatabaseChanged(new DatabaseChangedEvent(this.GetMonthStorage().getDatabase(), changed));
	}
	
	/**
	 * @return the project folder
	 */
	public String getProjectFolder()
	{
		// No separator is inserted between the application folder and DefaultDataFolder, so any
		// separator there comes from those values; File.separator is added only before the project
		// name.
		String prjFolder = 	AbstractApplication.GetApplicationFolder() + 
		AbstractApplication.DefaultDataFolder;
		return prjFolder + File.separator +	projectName;
	}


	public abstract void ReloadProject(String infoToLog) ;	
	
	public abstract void RemoveDataSelectedRange(int firstSelectedDay, int lastSelectedDay);
	
	public abstract void DeleteDaysRange(int start, int end);
	
	public abstract void NotifyDateIntervalRemoved(int firstDay, int lastDay);
	
	
	public abstract int GetFirstUpdateDay();
		
	public abstract int GetLastUpdateDay();
	

	public abstract void RemoveMonthlyData(ProjectDbApi proj, int dayFrom, int dayTo);
	
	
	public abstract boolean UpdateIsRunning();
	
	
	/**
	 * Returns 0 when no project storage is loaded or the preference is missing.
	 */
	public int getLastSelectedReport(){
		if(GetProjectStorage() == null){
			return 0;
		}
		return GetProjectStorage().getIntPreference(LAST_SELECTED_REPORT_KEY, 0);
	}
	
	
	public abstract void EnableProjectChange(boolean enabled);

	public abstract void Load(boolean upgrade, boolean silentMode) throws ConfigurationException;

	
	/**
	 * Written into the "ProxyServer" preference once the legacy proxy is migrated. It is also the
	 * default read for that preference, so a project without the preference counts as migrated.
	 */
	private static final String IMPORTED_MARKER = "[Imported]";
	
	private static final String PROXY_MODE_KEY = "Proxy.Mode";
	private static final String PROXY_SELECTED_KEY = "Proxy.Selected";
	private static final String PROXY_CATEGORY_SELECTED_KEY = "Proxy.Category.Selected";
	
	public static final int PROXY_MODE_GLOBAL = 0;
	public static final int PROXY_MODE_NONE = 1;
	public static final int PROXY_MODE_SELECTED = 2;

	//migrates the legacy project proxy settings into the global proxy list
	protected void migrateLegacyProxy(){
		if(GetProjectStorage() == null){
			return;
		}
		String version = GetProjectStorage().getPreference("ProxyServer", IMPORTED_MARKER);
		if(version.equals(IMPORTED_MARKER)){
			return;
		}
		// An empty legacy server has nothing to migrate and is just marked.
		if(version.trim().length() == 0){
			GetProjectStorage().savePreference("ProxyServer", IMPORTED_MARKER);
			return;
		}
		// Legacy settings equal to an existing global proxy are only marked, and the proxy mode is
		// left untouched. Otherwise the settings are appended to the global list and saved, and
		// the project is marked.
		ProxySettings projectSettings = new ProxySettings();
		projectSettings.loadProjectSettings(GetProjectStorage());
		Vector proxies = AbstractApplication.GetApplicationStorage().getProxiesSorted();
		for(int i = 0; i < proxies.size(); i ++){
			if(projectSettings.equals(proxies.get(i))){
				GetProjectStorage().savePreference("ProxyServer", IMPORTED_MARKER);
				return;
			}
		}
		proxies.add(projectSettings);
		AbstractApplication.GetApplicationStorage().saveProxies(proxies);
		GetProjectStorage().savePreference("ProxyServer", IMPORTED_MARKER);
		// The mode comes from the two legacy flags. The global flag gives PROXY_MODE_GLOBAL
		// whatever the other says, the project flag alone gives PROXY_MODE_SELECTED, and neither
		// gives PROXY_MODE_NONE.
		boolean panelbasedUseGlobal = GetProjectStorage().getBooleanPreference(USE_GLOBAL_PROXY_KEY, false);
		boolean panelbasedUseProject = GetProjectStorage().getBooleanPreference("UseProxy", false);
		if(!panelbasedUseGlobal && !panelbasedUseProject){
			setProxyMode(PROXY_MODE_NONE);
		}
		if(!panelbasedUseGlobal && panelbasedUseProject){
			setProxyMode(PROXY_MODE_SELECTED);
		}
		if(panelbasedUseGlobal){
			setProxyMode(PROXY_MODE_GLOBAL);
		}
		
		if(!panelbasedUseProject){
			return;
		}
		
		// The list is reread after saving, and the stored entry equal to the legacy settings
		// supplies the id. Its getProxyMode() value as a string becomes the only selected id,
		// which is the same key getActiveProxies matches on.
		proxies = AbstractApplication.GetApplicationStorage().getProxiesSorted();
		for(int i = 0; i < proxies.size(); i ++){
			ProxySettings currentProxy = (ProxySettings) proxies.get(i);
			if(projectSettings.equals(currentProxy)){
				HashSet selectedIds = new HashSet();
				selectedIds.add(Integer.toString(currentProxy.getProxyMode()));
				setSelectedProxyIds(selectedIds);
				return;
			}
		}
	}
	
	
	/**
	 * Posts an update job to the worker 
	 */
	public final void updateDatabase(ProjectUpdater handler){
		try {
			if(checkDatabaseAvailability(true)){
				return;
			}
			AbstractApplication.log(Level.FINEST, "UpdateDatabase Current Thread name: " + Thread.currentThread().getName());
			dbEngine.runDatabaseUpdate(GetMonthStorage().getDatabase(), GetProjectStorage().getDatabase(), null, handler, null);
		}
		catch (ConfigurationException ex) {
			setConfigurationError(ex);
		}
		catch (LockException ex) {
			if (handleDbLockError(ex) == 0) {
				updateDatabase(handler);
			}
		}
	}
	
	/**
	 * Same check, post and retry flow as updateDatabase(ProjectUpdater), but the worker also gets
	 * the application storage.
	 */
	public final void notifyDatabaseChanged(ProjectUpdater handler){
		try {
			if(checkDatabaseAvailability(true)){
				return;
			}
			AbstractApplication.log(Level.FINEST, "UpdateDatabase Current Thread name: " + Thread.currentThread().getName());
			dbEngine.runDatabaseUpdate(GetMonthStorage().getDatabase(), GetProjectStorage().getDatabase(), AbstractApplication.GetApplicationStorage().getStorage(), handler, null);
		}
		catch (ConfigurationException ex) {
			setConfigurationError(ex);
		}
		catch (LockException ex) {
			if (handleDbLockError(ex) == 0) {
				notifyDatabaseChanged(handler);
			}
		}
	}
	
	public boolean HasValidInputs() {
		return true;
	}
	
	/**
	 * Same flow; the tagged value goes to the worker together with the argument-taking handler.
	 */
	public final void updateDatabase(ArgumentProjectUpdater handler, Tagged tagged){
		try {
			if(checkDatabaseAvailability(true)){
				return;
			}
			AbstractApplication.log(Level.FINEST, "UpdateDatabase Current Thread name: " + Thread.currentThread().getName());
			dbEngine.runDatabaseUpdate(GetMonthStorage().getDatabase(), GetProjectStorage().getDatabase(), null, handler, tagged);
		}
		catch (ConfigurationException ex) {
			setConfigurationError(ex);
		}
		catch (LockException ex) {
			if (handleDbLockError(ex) == 0) {
				updateDatabase(handler, tagged);
			}
		}
	}
	
	// update types for buildProjectInformation
	public static final int SCHEDULER_TYPE_0 = 0;
	public static final int SCHEDULER_TYPE_1 = 1;
	public static final int SCHEDULER_TYPE_2 = 2;
	public static final int SCHEDULER_TYPE_3 = 3;
	public static final int SCHEDULER_TYPE_4 = 4;
	
	
	/**
	 * Reads, stamps and writes back the information of one project in one step.
	 */
	public static void saveProjectInformation(int type, int projectID, ReportSettings appStorage){
		ProjectInformation prjInfo = buildProjectInformation(type, projectID, appStorage);
		appStorage.updateProject(prjInfo);
	}
	
	/**
	 * Unknown ids are skipped, and all resolved entries are saved in one call. The list stays null
	 * when no id resolves.
	 */
	public static void saveProjectInformations(int type, ArrayList projectIDs, ReportSettings appStorage) {
		if (projectIDs == null) {return;}
		ArrayList prjInfoList = null;
		for (Iterator it = projectIDs.iterator(); it.hasNext();) {
			Integer id = (Integer) it.next();
			ProjectInformation prjInfo = buildProjectInformation(type, id.intValue(), appStorage);
			if (prjInfo == null) {
				continue;
			} 
			if (prjInfoList == null) {
				prjInfoList = new ArrayList();
			}
			prjInfoList.add(prjInfo);
		}
		appStorage.updateProjectsInfo(prjInfoList);
	}
	
	/**
	 * Stamps keys of the project's general-information map by kind. Kind 0 sets "2" to a new
	 * JulianDay, kind 2 sets "0", kind 1 sets "1" and also "3", and kinds 3 and 4 set only "3".
	 * Key "3" takes the project's timestamp from storage, or the cached long -2 when storage
	 * returns -1. Returns null for an unknown id.
	 */
	protected static ProjectInformation buildProjectInformation(int type, int projectID, ReportSettings appStorage) {
		ProjectResultSet prjRes = appStorage.getProjects(null);
		ProjectInformation prjInfo = prjRes.GetProjectInfo(projectID);
		String projectName = prjRes.GetProjectName(projectID);
		if (prjInfo == null){
			return null;
		}
		HashMap info = prjInfo.GetGeneralInformation();
		long projectTimestamp;
		switch(type) {
			case SCHEDULER_TYPE_0 :
				info.put("2", new JulianDay());
				break;
			case SCHEDULER_TYPE_1 :
				projectTimestamp = appStorage.getProjectTimestamp(projectName);
				if (projectTimestamp != -1) {
					info.put("3", JulianDayCache.cachedLong(projectTimestamp));
				} else {
					info.put("3", JulianDayCache.cachedLong(-2L));
				}
				info.put("1", new JulianDay());
				break;
			case SCHEDULER_TYPE_2 :
				info.put("0", new JulianDay());
				break;
			case SCHEDULER_TYPE_3 :
			case SCHEDULER_TYPE_4 :
				projectTimestamp = appStorage.getProjectTimestamp(projectName);
				if (projectTimestamp != -1) {
					info.put("3", JulianDayCache.cachedLong(projectTimestamp));
				} else {
					info.put("3", JulianDayCache.cachedLong(-2L));
				}
				break;
		}
		return prjInfo;
	}
	
	/**
	 * Static form for callers without a project instance: only the given project database is
	 * passed, with no month database or application storage.
	 */
	public final static void updateDatabase(ProjectDatabase3 projAccess, ProjectUpdater handler){
		try {
			if(checkDatabaseAvailability(true)){
				return;
			}
			AbstractApplication.log(Level.FINEST, "UpdateDatabase Current Thread name: " + Thread.currentThread().getName());
			dbEngine.runDatabaseUpdate(null, projAccess, null, handler, null);
		}
		catch (ConfigurationException ex) {
			setConfigurationError(ex);
		}
		catch (LockException ex) {
			if (handleDbLockError(ex) == 0) {
				updateDatabase(projAccess, handler);
			}
		}
	}

	/**
	 * Static form with caller-supplied month and project databases.
	 */
	public final static void updateDatabase(ProjectDbApi monthDb, ProjectDatabase3 projAccess, ProjectUpdater handler){
		try {
			if(checkDatabaseAvailability(true)){
				return;
			}
			AbstractApplication.log(Level.FINEST, "UpdateDatabase Current Thread name: " + Thread.currentThread().getName());
			dbEngine.runDatabaseUpdate(monthDb, projAccess, null, handler, null);
		}
		catch (ConfigurationException ex) {
			setConfigurationError(ex);
		}
		catch (LockException ex) {
			if (handleDbLockError(ex) == 0) {
				updateDatabase(monthDb, projAccess, handler);
			}
		}
	}
	
	/**
	 * Uses the caller's month database together with this project's project database.
	 */
	public final void updateDatabase(ProjectDbApi monthDb, ArgumentProjectUpdater handler, Tagged tagged) {
		try {
			if(checkDatabaseAvailability(true)){
				return;
			}
			AbstractApplication.log(Level.FINEST, "UpdateDatabase Current Thread name: " + Thread.currentThread().getName());
			dbEngine.runDatabaseUpdate(monthDb, GetProjectStorage().getDatabase(), null, handler, tagged);
		}
		catch (ConfigurationException ex) {
			setConfigurationError(ex);
		}
		catch (LockException ex) {
			if (handleDbLockError(ex) == 0) {
				updateDatabase(monthDb, handler, tagged);
			}
		}
	}
	
	/**
	 * Same pairing of caller month database and own project database, for a plain handler.
	 */
	public final void updateDatabase(ProjectDbApi monthDb, ProjectUpdater handler){
		try {
			if(checkDatabaseAvailability(true)){
				return;
			}
			AbstractApplication.log(Level.FINEST, "UpdateDatabase Current Thread name: " + Thread.currentThread().getName());
			dbEngine.runDatabaseUpdate(monthDb, GetProjectStorage().getDatabase(), null, handler, null);
		}
		catch (ConfigurationException ex) {
			setConfigurationError(ex);
		}
		catch (LockException ex) {
			if (handleDbLockError(ex) == 0) {
				updateDatabase(monthDb, handler);
			}
		}
	}
	
	/**
	 * Like updateDatabase(ProjectDbApi, ProjectUpdater), but the application storage is passed as
	 * well.
	 */
	public final void updateDatabase2(ProjectDbApi monthDb, ProjectUpdater handler){
		try {
			if(checkDatabaseAvailability(true)){
				return;
			}
			AbstractApplication.log(Level.FINEST, "UpdateDatabase Current Thread name: " + Thread.currentThread().getName());
			dbEngine.runDatabaseUpdate(monthDb, GetProjectStorage().getDatabase(), AbstractApplication.GetApplicationStorage().getStorage(), handler, null);
		}
		catch (ConfigurationException ex) {
			setConfigurationError(ex);
		}
		catch (LockException ex) {
			if (handleDbLockError(ex) == 0) {
				updateDatabase2(monthDb, handler);
			}
		}
	}
	
	/**
	 * When the holder has a listener, the && short-circuits, so no availability check runs, and a
	 * ConfigurationException goes to that listener instead of the static state. Otherwise only
	 * localLockError or a configuration error blocks the job. Lock failures go to
	 * handleLocalLockError, and the job is retried on 0.
	 */
	public final static void updateApplicationSettings(SettingsHolder settingsHolder, ProjectUpdater handler){
		ConfigurationListener listener = settingsHolder.getSettings();
		try {
			if(listener == null && checkDatabaseAvailability(false)){
				return;
			}
			AbstractApplication.log(Level.FINEST, "UpdateDatabase Current Thread name: " + Thread.currentThread().getName());
			dbEngine.runDatabaseUpdate(null, null, settingsHolder, handler, null);
		}
		catch (ConfigurationException ex) {
			if(listener != null){
				listener.onConfigurationError(ex);
				listener.onMessage("Failed updtating the application settings: ");
			}
			else{
				setConfigurationError(ex);
			}
		}
		catch (LockException ex) {
			if (handleLocalLockError(ex) == 0) {
				updateApplicationSettings(settingsHolder, handler);
			}
		}
	}

	/**
	 * Read counterpart of the update methods: it runs runDatabaseRead on the event and project
	 * databases with the same blocking and retry rules.
	 */
	public final static void readDatabases(
			ProjectDbApi eventDb,
			ProjectDatabase3 projDb, 
			ProjectDataAccess reader) {
		try {
			if(checkDatabaseAvailability(true)){
				return;
			}
			AbstractApplication.log(Level.FINEST, "UpdateDatabase Current Thread name: " + Thread.currentThread().getName());
			dbEngine.runDatabaseRead(eventDb, projDb, null, reader);
		}
		catch (ConfigurationException ex) {
			setConfigurationError(ex);
		}
		catch (LockException ex) {
			if (handleDbLockError(ex) == 0) {
				readDatabases(eventDb, projDb, reader);
			}
		}
	}
	
	
	/**
	 * Blocks the calling thread, polling every 200 ms, until the matching static readiness flag is
	 * set. Any Throwable from sleep, interruption included, is swallowed and the loop continues.
	 * Other database types return at once.
	 */
	protected static void waitForDatabase(ProjectDatabase3 projDb) {
		if(projDb instanceof ProjectContext){
			while(!ProjectContext.isInstanceReady()){
				try {
					Thread.sleep(200);
				} catch (Throwable th) {
				}
			}
		}
		else if(projDb instanceof ProjectSession){
			while(!ProjectSession.isInitialized()){
				try {
					Thread.sleep(200);
				} catch (Throwable th) {
				}
			}
		}
	}
	
	public final static void readDatabases(
			ProjectDbApi eventDb,
			ProjectDatabase3 projDb, 
			ApplicationDatabase appDb,
			ProjectDataAccess reader) {
		// The wait comes before the availability check, so a reader can block here before any
		// recorded error is consulted.
		waitForDatabase(projDb);
		try {
			if(checkDatabaseAvailability(true)){
				return;
			}
			AbstractApplication.log(Level.FINEST, "UpdateDatabase Current Thread name: " + Thread.currentThread().getName());
			dbEngine.runDatabaseRead(eventDb, projDb, appDb, reader);
		}
		catch (ConfigurationException ex) {
			setConfigurationError(ex);
		}
		catch (LockException ex) {
			if (handleDbLockError(ex) == 0) {
				readDatabases(eventDb, projDb, appDb, reader);
			}
		}
	}

	/**
	 * Just open the given project database for reading, without any event data support to be prepared
	 * @param projDb
	 * @param reader
	 */
	public final static void readDatabases(
			ProjectDatabase3 projDb,
			ProjectDataAccess reader) {
		//the version and schema readers do not wait for the database
		if(reader.getTitle() != null && !reader.getTitle().equals("ProjectVersionReader") && 
				!reader.getTitle().equals("ProjectDbSchemaReader")){
			// Reached only for a non-null title other than the two names above; a null title skips
			// the wait just as the version and schema readers do.
			waitForDatabase(projDb);
		}
		try {
			if(checkDatabaseAvailability(true)){
				return;
			}
			AbstractApplication.log(Level.FINEST, "UpdateDatabase Current Thread name: " +  Thread.currentThread().getName());
			dbEngine.runDatabaseRead(null, projDb, null, reader);
		}
		catch (ConfigurationException ex) {
			setConfigurationError(ex);
		}
		catch (LockException ex) {
			if (handleDbLockError(ex) == 0) {
				readDatabases(projDb, reader);
			}
		}
	}	

	
	public final static void readDatabases(
			ProjectDatabase3 projDb, 
			ApplicationDatabase appDb,
			ProjectDataAccess reader) {
		// This form does not wait for the database, unlike the four-argument form.
		try {
			if(checkDatabaseAvailability(true)){
				return;
			}
			AbstractApplication.log(Level.FINEST, "UpdateDatabase Current Thread name: " + Thread.currentThread().getName());
			dbEngine.runDatabaseRead(null, projDb, appDb, reader);
		}
		catch (ConfigurationException ex) {
			setConfigurationError(ex);
		}
		catch (LockException ex) {
			if (handleDbLockError(ex) == 0) {
				readDatabases(projDb, appDb, reader);
			}
		}
	}
	
	/**
	 * Follows the same listener rules as updateApplicationSettings: with a listener there is no
	 * availability check, and errors go to the listener.
	 */
	public final static void readApplicationSettings(SettingsHolder settingsHolder, ProjectDataAccess reader){
		ConfigurationListener listener = settingsHolder.getSettings();
		try {
			if(listener == null && checkDatabaseAvailability(false)){
				return;
			}
			AbstractApplication.log(Level.FINEST, "UpdateDatabase Current Thread name: " + Thread.currentThread().getName());
			dbEngine.runDatabaseRead(null, null, settingsHolder, reader);
		}
		catch (ConfigurationException ex) {
			if(listener != null){
				listener.onConfigurationError(ex);
				listener.onMessage("Failed reading the application settings: ");
			}
			else{
				setConfigurationError(ex);
			}
		}
		catch (LockException ex) {
			if (handleLocalLockError(ex) == 0) {
				readApplicationSettings(settingsHolder, reader);
			}
		}
	}
	
	/**
	 * Posts an update job to the worker 
	 */
	public final void refreshReport(Integer docId, DatabaseDelegate[] dbreaders){
		// Only a configuration error is caught, and it ends the call without posting anything. The
		// report job gets both project databases and the application storage.
		try {
			if(checkDatabaseAvailability(true)){
				return;
			}
		}
		catch (ConfigurationException ex) {
			setConfigurationError(ex);
			return;
		}
		AbstractApplication.log(Level.FINEST, "RefreshReport Current Thread name: " + Thread.currentThread().getName());
		dbEngine.runReport(
				GetMonthStorage().getDatabase(), GetProjectStorage().getDatabase(), 
				AbstractApplication.GetApplicationStorage().getStorage(), docId, dbreaders);
	}
	
	/**
	 * Follows the same pattern as refreshReport, for printable reports.
	 */
	public final void generateReport(AbstractReportGenerator generator) {
		try {
			if(checkDatabaseAvailability(true)){
				return;
			}
		} catch (ConfigurationException e) {
			setConfigurationError(e);
			return;
		}
		AbstractApplication.log(Level.FINEST, "GenerateReport Current Thread name: " + Thread.currentThread().getName());
		dbEngine.runPrintableReport(GetMonthStorage().getDatabase(), GetProjectStorage().getDatabase(), 
				AbstractApplication.GetApplicationStorage().getStorage(), generator);
	}
	
	/**
	 * Posts a reader job to the worker
	 */
	public final void readDatabases(ProjectDataAccess reader){
		// Reads both project databases without application storage; readDatabasesWithSettings also
		// passes the application storage.
		try {
			if(checkDatabaseAvailability(true)){
				return;
			}
			AbstractApplication.log(Level.FINEST, "ReadDatabases Current Thread name: " + Thread.currentThread().getName());
			dbEngine.runDatabaseRead(GetMonthStorage().getDatabase(), GetProjectStorage().getDatabase(), null, reader);
		}
		catch (ConfigurationException ex) {
			setConfigurationError(ex);
		}
		catch (LockException ex) {
			if (handleDbLockError(ex) == 0) {
				readDatabases(reader);
			}
		}
	}
	
	/**
	 * Posts a reader job to the worker
	 */
	public final void readDatabasesWithSettings(ProjectDataAccess reader){
		try {
			if(checkDatabaseAvailability(true)){
				return;
			}
			AbstractApplication.log(Level.FINEST, "ReadDatabases Current Thread name: " + Thread.currentThread().getName());
			dbEngine.runDatabaseRead(GetMonthStorage().getDatabase(), GetProjectStorage().getDatabase(), AbstractApplication.GetApplicationStorage().getStorage(), reader);
		}
		catch (ConfigurationException ex) {
			setConfigurationError(ex);
		}
		catch (LockException ex) {
			if (handleDbLockError(ex) == 0) {
				readDatabasesWithSettings(reader);
			}
		}
	}
	

	/**
	 * Adds a project load listener. Duplicate calls to this method are silently ignored.
	 * 
	 * @param pl the project load listener
	 */
	public final synchronized void addProjectListener(ProjectLoadListener pl) {
		// Uses Vector.contains, so duplicates are judged by equals.
		if (!projectListeners.contains(pl)) {
			projectListeners.add(pl);
		}
	}

	/**
	 * Removes a project load listener.
	 * 
	 * @param pl the project listener
	 */
	public final synchronized void removeProjectListener(ProjectLoadListener pl) {
		projectListeners.remove(pl);
	}

	/**
	 * The snapshot is taken under the same lock as add and remove, and listeners are called
	 * outside it. A listener may therefore add or remove listeners without changing the current
	 * round. An exception from one listener stops the remaining ones.
	 */
	public void notifyProjectLoadListeners(ProjectLoadEvent pe) {
		AbstractApplication.log(Level.FINE, "[Project] NotifyProjectLoadListeners of " + pe);
		Object[] listeners;
		synchronized (this) {
			// copy the list as a safety measure
			listeners = projectListeners.toArray();
		}
		for (int i = 0; i < listeners.length; i++) {
			ProjectLoadListener l = (ProjectLoadListener) listeners[i];
			l.projectLoaded(pe);
		}
	}
	
	
	
	/**
	 * Returns the shared worker's hasPendingWork() value.
	 */
	public boolean isStorageReady(){
		return dbEngine.hasPendingWork();
	}
	/**
	 * The counters come from the shared worker's lock tallies, so they cover all projects.
	 * Remaining is report locks acquired minus released; for example, 10 acquired and 7 released
	 * gives 3. The skipped and failed counts read the other-lock acquired and released tallies.
	 */
	public int getRemainingRecords()
	{
		return dbEngine.getReportLocksAcquired() - dbEngine.getReportLocksReleased();
	}
	public int getTotalRecords()	{
		return dbEngine.getReportLocksAcquired();
	}
	public int getProcessedRecords()	{
		return dbEngine.getReportLocksReleased();
	}
	public int getSkippedRecords()	{
		return dbEngine.getOtherLocksAcquired();
	}
	public int getFailedRecords()	{
		return dbEngine.getOtherLocksReleased();	
	}

	public abstract JFrame GetUIFrame();
	
	public abstract ProjectBase GetProjectStorage();
	
	public abstract DatabaseContainer GetMonthStorage();

	/**
	 * The list is kept by reference, so later changes by the caller are seen by isProjectInFilter.
	 */
	public static void setProjectNameFilter(ArrayList filterfor) {
		projectNameFilter = filterfor;
	}
	
	public static  ArrayList getProjectNameFilter() {
		return projectNameFilter;
	}
	
	public static boolean isUpdateActive() 
	{
		return updateActive;
	}
	
	public static void setUpdateActive(boolean updateActive) {
		AbstractProject.updateActive = updateActive;
	}
	
	public void onInitialize() {
		//nothing, to be overwritten
	}
	
	/**
	 * Each pass opens the preferences storage and the project database, marks the database
	 * read-only when the preferences storage is dirty, hands it the upgrade tool and connects.
	 * When the tool reports new schemas, runSchemaUpgrade runs with <application folder>/tmp/ as
	 * working directory, and a true result repeats the whole open sequence.
	 */
	public static void loadDatabaseWithUpgrade(String dbName, String dbFolder) throws ConfigurationException {
		boolean terminateRetry;
		ProjectStorage2 psDb = null;
		BackupDatabase projectDb = null;
		try {
			do{
				terminateRetry = false;
				psDb = ProjectStorage2.getInstance(dbFolder, false);
				projectDb = BackupDatabase.open(dbName, dbFolder);
				try {
					psDb.open(dbName);
					projectDb.setReadOnly(psDb.isDirty());
					DbSchemaUpgradeTool resetTool = psDb.getStorage().getUpgradeTool();
					projectDb.setUpgradeTool(resetTool);
					projectDb.connect(false);
					//upgrade to the new schemas and retry
					if (resetTool != null && resetTool.hasNewSchemas()){
						terminateRetry = runSchemaUpgrade(resetTool, dbName, dbFolder, AbstractApplication.GetApplicationFolder() + File.separator + "tmp" + File.separator);
					}
				} catch (ConfigurationException e) {
					// A locked or connected database gets the conversion message, and status 2
					// gets the newer-preferences message; either way the exception is rethrown.
					// The finally block then runs execute() on the last preferences storage and
					// closes the last database.
					if (psDb.isLocked() || projectDb.isConnected()){
						AbstractApplication.log(Level.INFO, LocalizedStrings.format(AbstractApplication.getResourceBundle(), "Unsupported database file format.", e.getMessage()));
						if (AbstractApplication.ShowUI()) {
							JOptionPane.showMessageDialog(null, LocalizedStrings.format(AbstractApplication.getResourceBundle(), "prj.cannot.convert", e.getMessage()), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "error"), JOptionPane.ERROR_MESSAGE);
						}
					} else 	if(e.GetStatus() == 2){
						AbstractApplication.log(Level.INFO, LocalizedStrings.format(AbstractApplication.getResourceBundle(), "Unsupported project preferences database file format.", e.getMessage()));
						if (AbstractApplication.ShowUI()) {
							JOptionPane.showMessageDialog(null, LocalizedStrings.format(AbstractApplication.getResourceBundle(), "cannot.load.newer.prj.db", dbName), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "error"), JOptionPane.ERROR_MESSAGE);
						}
					}
					throw e;
				}
			}
			while(terminateRetry);
		}
		finally{
			if (psDb != null){
				psDb.execute();
			}
			if (projectDb != null) {
				projectDb.close();
			}
		}
	}	
	
	public abstract JButton GetContextHelpButton();
	
	public abstract Color ProjectContainsKeyword(String keyword, DatabaseAccess dbAccess);

	public abstract String GetKeywordsSeparatedByNewLine();
	
	public abstract Website[] GetWebsites(DatabaseAccess dbAccess);
	
	/**
	 * Each entry name that parses as an integer is an analysis id, and other names are skipped.
	 * Example: entries "12", "7" and "notes" give [12, 7], sorted highest first. A missing folder
	 * gives an empty list.
	 */
	public ArrayList getUrlAnalysisIds(Website website, WebsiteURL url) {
		ArrayList analysisIds = new ArrayList();
		// the folder the downloader and the Wayback import write the URL's pages to
		File keywordDataFolder = new File(getKeywordAnalysisFolder(),
			UrlNormalizer.toFolderName(website.GetDomain() + "/" + url.GetURL()));
		if (!keywordDataFolder.exists()){
			return analysisIds;
		}
		String[] ids = keywordDataFolder.list();
		for (int i = 0; i < ids.length; i++) {
			try {
				analysisIds.add(Integer.valueOf(ids[i]));
			} catch (Throwable t) {}
		}
		Collections.sort(analysisIds, Collections.reverseOrder());
		return analysisIds;
	}
		
	/**
	 * The page file is named by analysisDay inside the URL's folder, and a missing folder or file
	 * gives null. Rank, unique count and total come from the first row of the analysis-data query
	 * and default to -1, -1 and "N/A". A parse failure keeps whatever was set before it, so rank
	 * can be filled while unique stays -1. Any failure is logged and gives null.
	 */
	public AnalysisSettings loadUrlAnalysis(int urlId, int analysisDay, String urlString, int analysisId, DatabaseAccess dbAccess){
		try {
			File keywordDataFolder = new File(getKeywordAnalysisFolder(), UrlNormalizer.toFolderName(urlString));
			if (!keywordDataFolder.exists()){
				return null;
			}
			File dataFile = new File(keywordDataFolder, Integer.toString(analysisDay));
			if (!dataFile.exists()){
				return null;
			}
			PageAnalyzer analyzer = new PageAnalyzer(dataFile, urlString, urlId, analysisId, AbstractApplication.getLogBridge(), resourceBundle);
			analyzer.parse();		
			ResultSet analysisResult = new ResultSet();
			dbAccess.queryBefore(SqlQueries.selectAnalysisData(urlId, analysisDay), analysisResult, new JulianDay(analysisDay), false);
			String[] analysisData;
			int rank = -1;
			int unique = -1;
			String total = "N/A";
			if (analysisResult.GetRows().size() > 0){
				analysisData = (String[])analysisResult.GetRows().get(0);
				try {
					rank = Integer.parseInt(analysisData[0]);
					unique = Integer.parseInt(analysisData[1]);
					total = analysisData[2];
				} catch (Throwable th) {}
			}
			return new AnalysisSettings(
					analyzer.getReferrerId(), 
					analyzer.getTitle(), 
					false, 
					false, 
					analyzer.isNofollow(), 
					analyzer.getTotalBytesRead(), 
					analyzer.getCharset(), 
					analyzer.getDepth(), 
					rank, 
					unique, 
					total, 
					analyzer.getDescription(), 
					analyzer.getAuthor(), 
					analyzer.getKeywords(), 
					analyzer.getRobots(), 
					applyKeywordColors(analyzer.getBodyTerms(), dbAccess), 
					analyzer.getWordCount(), 
					applyKeywordColors(analyzer.getTitleTerms(), dbAccess), 
					applyKeywordColors(analyzer.getAltTerms(), dbAccess), 
					applyKeywordColors(analyzer.getContentTerms(), dbAccess), 
					applyKeywordColors(analyzer.getKeywordTerms(), dbAccess), 
					applyKeywordColors(analyzer.getDescriptionTerms(), dbAccess), 
					applyKeywordColors(analyzer.getHeadingTerms(), dbAccess));
		} catch (Throwable t) {
			AbstractApplication.log(Level.INFO, "Failed to retrieve the AnalysisDisplayStructure for the urlid=" + urlId, t);
			return null;
		}
	}
	
	/**
	 * A local file has no URL, URL id or rank data. The referrer slot gets a localized label with
	 * the file's path, and rank, unique and total are -1, -1 and "N/A".
	 */
	public AnalysisSettings loadLocalFileAnalysis(File file, int analysisId, DatabaseAccess dbAccess){
		try {
			PageAnalyzer analyzer = new PageAnalyzer(file, "", -1, analysisId, AbstractApplication.getLogBridge(), resourceBundle);
			analyzer.parse();
			return new AnalysisSettings(
					LocalizedStrings.format(AbstractApplication.getResourceBundle(), "br.local.file", file.getAbsolutePath()), 
					analyzer.getTitle(), 
					false, 
					false, 
					analyzer.isNofollow(), 
					analyzer.getTotalBytesRead(), 
					analyzer.getCharset(), 
					analyzer.getDepth(), 
					-1, 
					-1, 
					"N/A", 
					analyzer.getDescription(), 
					analyzer.getAuthor(), 
					analyzer.getKeywords(), 
					analyzer.getRobots(), 
					applyKeywordColors(analyzer.getBodyTerms(), dbAccess), 
					analyzer.getWordCount(), 
					applyKeywordColors(analyzer.getTitleTerms(), dbAccess), 
					applyKeywordColors(analyzer.getAltTerms(), dbAccess), 
					applyKeywordColors(analyzer.getContentTerms(), dbAccess), 
					applyKeywordColors(analyzer.getKeywordTerms(), dbAccess), 
					applyKeywordColors(analyzer.getDescriptionTerms(), dbAccess), 
					applyKeywordColors(analyzer.getHeadingTerms(), dbAccess));
		} catch (Throwable t) {
			AbstractApplication.log(Level.INFO, "Failed to retrieve the AnalysisDisplayStructure for local file " + file.getAbsolutePath(), t);
			return null;
		}
	}

	/**
	 * Only references are copied, so setColor also changes the analyzer's own ScoreFormat objects.
	 * A null input gives an empty list, and every element must be a ScoreFormat.
	 */
	private ArrayList applyKeywordColors(Collection toTransform, DatabaseAccess dbAccess) {
		ArrayList output = new ArrayList();
		if (toTransform != null){
			output.addAll(toTransform);
		}
		ScoreFormat item;
		for (Iterator iter = output.iterator(); iter.hasNext();) {
			item = (ScoreFormat)iter.next();
			item.setColor(ProjectContainsKeyword(item.getKeyword(), dbAccess));
		}

		return output;
	}

	/**
	 * Runs through updateDatabase, so nothing is saved while an error is recorded.
	 */
	public void saveKeywordAnalysisReport(SiteDownloader report) {
		updateDatabase(new KeywordSaveTask(report));
	}
	
	/**
	 * Runs the delete query for the report's site and day before the insert, both between begin
	 * and commit.
	 */
	static class KeywordSaveTask extends ProjectUpdater {
		
		private SiteDownloader report;
		
		public KeywordSaveTask(SiteDownloader toSave){
			this.report = toSave;
		}
		@Override
		public void performUpdate() throws SQLite.Exception {
			execute("begin; ");
			execute(SqlQueries.deleteAnalysisData(this.report.getSiteId(), this.report.getJulianDay()));
			execute(SqlQueries.insertAnalysisData(this.report));
			execute("commit; ");
		}
	}
	
	public abstract JButton GetEditWebsites();
	
	public static String getKeywordAnalysisFolder(){
		return AbstractApplication.getKeywordDataFolder();
	}
	
	/**
	 * handleConnectionFailure reads this flag and cancels the keyword analysis of the current
	 * project when it is set.
	 */
	public void beginAnalysisMode(){
		analysisMode = true;
	}
	
	public void endAnalysisMode(){
		analysisMode = false;
	}

	public boolean isAnalysisMode() {
		return analysisMode;
	}	
	
	/**
	 * Inserts the websites and website URLs that have no id yet
	 * @param toSave
	 */
	public void saveWebsites(Hashtable toSave) {
		// Integer.MIN_VALUE marks an entry that has no stored id yet. A new website is inserted
		// first and given the last insert id, so its URL inserts are built from the website with
		// that id set. Websites and URLs that already carry an id are left alone.
		updateDatabase(new ProjectUpdater() {
			@Override
			public void performUpdate() throws SQLite.Exception, ConfigurationException {
				Website website;
				ArrayList urlList;
				for(Iterator it = toSave.values().iterator(); it.hasNext();) {
					website = (Website)it.next();
					if (website.GetId() == Integer.MIN_VALUE) {
						//this is a new entry, insert
						prepare(SqlQueries.insertKeywordAnalysisWebsite(website));
						website.SetID(getSecondaryLastInsertId());
					}
					urlList = website.GetURLs();
					for (int i = 0; i < urlList.size(); i++) {
						WebsiteURL urlEntry = (WebsiteURL)urlList.get(i);
						if (urlEntry.GetId() == Integer.MIN_VALUE) {
							prepare(SqlQueries.insertKeywordAnalysisWebsitePage(website, urlEntry));
						}
					}
				}			
			}
		});
	}
	
	public abstract Action GetAddKeywordAction(String toAdd);
	
	/**
	 * Deletes the keyword analysis data with the given ids
	 * @param ids
	 */
	public void removeKeywordAnalysisData(final IntHashSet ids) {
		updateDatabase(new ProjectUpdater() {
			@Override
			public void performUpdate() throws SQLite.Exception, ConfigurationException {
				prepare(SqlQueries.deleteKeywordAnalysisWebsitePages(ids));
			}
		});
	}
	
	/**
	 * Deletes the keyword analysis items with the given ids
	 * @param ids
	 */
	public void removeKeywordAnalysisIds(final IntHashSet ids) {
		updateDatabase(new ProjectUpdater() {
			@Override
			public void performUpdate() throws SQLite.Exception, ConfigurationException {
				prepare(SqlQueries.deleteKeywordAnalysisWebsites(ids));
			}
		});
	}
	
	private MailFolder pop3Client;
	
	/**
	 * Built lazily from the project's POP3 preferences, and stays null when no project storage is
	 * loaded. resetEmailClient forces a rebuild on the next call, which picks up changed
	 * preferences.
	 */
	public MailFolder getEmailClient(){
		if(pop3Client == null){
			initEmailClient();
		}
		return pop3Client;
	}
	
	public EmailAccount getEmailAccount(){
		return null;
	}
	
	public EmailAccount getDefaultEmailAccount(){
		return null;
	}
	
	public EmailAccount[] getEmailAccounts(){
		return null;
	}
	
	private void initEmailClient(){
		if(GetProjectStorage() == null){
			return;
		}
		String pop3Server = GetProjectStorage().getPreference("Email.POP3ProjectServer", "");
		String pop3UserName = GetProjectStorage().getPreference(
				"Email.POP3ProjectUserName", "");
		String pop3UserPass = GetProjectStorage().getPreference(
				"Email.POP3ProjectUserPass", "");
		// Defaults when preferences are missing: port 110, protocol 0 and no SSL.
		int pop3Port = GetProjectStorage().getIntPreference("Email.POP3ProjectPort", 110);
		int pop3Auth = GetProjectStorage().getIntPreference("Email.POP3ProjectProtocol",
				0);
		boolean pop3SSL = GetProjectStorage().getBooleanPreference("Email.POP3ProjectSecure", false);
		pop3Client = new MailFolder(pop3Server, pop3UserName,pop3UserPass, pop3Port, 2, pop3Auth, pop3SSL);
	}

	public void resetEmailClient(){
		pop3Client = null;
	}
	
	public boolean isReadOnly() {
		return false;
	}

	public boolean isCompactMode() {
		return false;
	}
	
	public int getDefaultRetryCount(){
		return 5;
	}

	/**
	 * Remote access selects loadRemoteDatabase and local access loadLocalDatabase; both are
	 * subclass hooks.
	 */
	protected void loadDatabase(boolean upgrade) throws ConfigurationException {
		if(AbstractApplication.IsRemoteDatabaseAccess()){
			loadRemoteDatabase(upgrade);
		}
		else{
			loadLocalDatabase(upgrade);
		}
	}
	
	/**
	 * Created on first use by either upgrade method and shared by all projects. The instance
	 * variant passes this project's storages, and the static one passes null for both.
	 */
	public static MigrateFileLock schemaUpgrader = null;
	
	public boolean runSchemaUpgrade2(DbSchemaUpgradeTool resetTool, String projectName, String lockDirectory, String tmpWorkingDir) throws ConfigurationException{
		if (schemaUpgrader == null) schemaUpgrader = new MigrateFileLock();
		return schemaUpgrader.upgradeWithLock(resetTool, projectName, lockDirectory, tmpWorkingDir, GetProjectStorage(),GetMonthStorage());
	}
	
	public static boolean runSchemaUpgrade(DbSchemaUpgradeTool resetTool, String projectName, String lockDirectory, String tmpWorkingDir) throws ConfigurationException{
		if (schemaUpgrader == null) schemaUpgrader = new MigrateFileLock();
		return schemaUpgrader.upgradeWithLock(resetTool, projectName, lockDirectory, tmpWorkingDir, null,null);
	}
	
	protected abstract void loadRemoteDatabase(boolean upgrade) throws ConfigurationException;
	
	protected abstract void loadLocalDatabase(boolean upgrade) throws ConfigurationException;
	
	public abstract String GetCSVSeparator();
	
	/**
	 * Remote access delegates to the month storage. Locally, the backup at filePath is opened and,
	 * when it connects, the monthly data between the two days is removed through
	 * RemoveMonthlyData. Errors are logged, and the backup is closed in every case, including the
	 * early return.
	 */
	public void removeDataRange(String filePath, int fromDay, int endDay){
		if(AbstractApplication.IsRemoteDatabaseAccess()){
			GetMonthStorage().removeDataRange(filePath, fromDay, endDay);
		}
		else{
			BackupDatabase backup = BackupDatabase.openWithPath(getProjectName(), filePath, AbstractApplication.GetBaseLocation());
			try {
				backup.connect();
				if(!backup.isOpen()){
					return;
				}
				RemoveMonthlyData(backup, fromDay, endDay);
			}
			catch (Exception dbex) {
				AbstractApplication.log(Level.INFO, "Error removing data", dbex);
			}
			finally{
				if(backup != null){
					backup.close();
				}
			}
		}
	}
	public ProjectOperationFailed getLastOperationFailure() {
		return GetProjectStorage().getDatabase().getLastError();
	}
	/**
	 * Returns true, meaning skip the job, when a configuration error or the chosen lock error is
	 * recorded; lock=true checks dbLockError and false checks localLockError. In server mode it
	 * always returns false. A local-access setup whose application folder is a server data folder
	 * throws a ConfigurationException with status 6, which callers record and
	 * handleConnectionFailure reports as a local connection failure.
	 */
	private static synchronized boolean checkDatabaseAvailability(boolean lock) throws ConfigurationException{
		if(AbstractApplication.IsInServerMode()){
			return false;
		}
		LockException lockException = lock?dbLockError:localLockError;
		if(configurationError != null || lockException != null){
			return true;
		}
		if(!AbstractApplication.IsRemoteDatabaseAccess() && AbstractApplication.IsServerDataFolder(AbstractApplication.GetApplicationFolder())){
			throw new ConfigurationException(null, 6);
		}
		return false;
	}
	
	private static Object configLock = new Object();
	
	/**
	 * Ignored in server mode and for null. Only the first error is kept and handled; later ones
	 * are dropped until clearErrors or resetState empties the field.
	 */
	public static void setConfigurationError(ConfigurationException ex){
		if(AbstractApplication.IsInServerMode()){
			return;
		}
		if(ex == null){
			return;
		}
		synchronized(configLock){
			if(configurationError == null){
				configurationError = ex;
				handleConnectionFailure();
			}
		}
	}
	
	/**
	 * Returns 1 in server mode, for null, and while an earlier lock error is still recorded, so
	 * concurrent jobs do not ask again. Otherwise the error is recorded and the action comes from
	 * handleLockException. A result of 2 exits the application, 0 clears the error so the caller
	 * retries, and any other value keeps it recorded so later jobs are skipped.
	 */
	static synchronized int handleDbLockError(LockException ex){
		if(AbstractApplication.IsInServerMode()){
			return 1;
		}
		if(ex == null){
			return 1;
		}
		if(dbLockError == null){
			dbLockError = ex;
			int action = handleLockException();
			if(action == 2){
				AbstractApplication.Exit(0);
			}
			if(action == 0){
				dbLockError = null;
			}
			return action;
		}
		return 1;
	}
	
	/**
	 * Follows the same protocol for application-settings jobs, keyed on localLockError, with the
	 * action still taken from handleLockException.
	 */
	static synchronized int handleLocalLockError(LockException ex){
		if(AbstractApplication.IsInServerMode()){
			return 1;
		}
		if(ex == null){
			return 1;
		}
		if(localLockError == null){
			localLockError = ex;
			int action = handleLockException();
			if(action == 2){
				AbstractApplication.Exit(0);
			}
			if(action == 0){
				localLockError = null;
			}
			return action;
		}
		return 1;
	}
	
	/**
	 * Returns false when there is no configuration error
	 * @return
	 */
	private static boolean handleConnectionFailure(){
		if(configurationError == null){
			return false;
		}
		if(errorHandlingActive){
			if(configurationError != null && (configurationError.GetStatus() == 4 || 
					configurationError.GetStatus() == 5 || 
					configurationError.GetStatus() == 6)){
				if(currentProject != null){
					if(currentProject.isAnalysisMode()){
						KeywordAnalyzerReport.cancelAnalysis();
					}
					if(currentProject.IsInstanceUpdateRunning()){
						currentProject.StopGathering();
					}
				}
				if(connectionErrorReported){
					if(configurationError != null && 
							(configurationError.GetStatus() == 4 || configurationError.GetStatus() == 5)){
						AbstractApplication.HandleServerConnectionFailed(false);
					}
					else if(configurationError != null && configurationError.GetStatus() == 6){
						AbstractApplication.HandleLocalConnectionFailed(false);
					}
					connectionErrorReported = false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Returns 1 when no database lock error is recorded or error handling is inactive; otherwise
	 * it returns the application's choice.
	 */
	private synchronized static int handleLockException(){
		if(dbLockError == null){
			return 1;
		}
		if(errorHandlingActive){
			return AbstractApplication.HandleLockException();
		}
		return 1;
	}

	public static ConfigurationException getConfigurationError() {
		return configurationError;
	}
	
	/**
	 * localLockError is not cleared here.
	 */
	public static void clearErrors(){
		configurationError = null;
		dbLockError = null;
	}
	
	public abstract AbstractReportTemplate BuildReportTemplate(int templateId, String templateName, boolean global, String filter);

	/**
	 * Builds the report templates of the given project
	 * @return
	 */
	public static ArrayList buildReportTemplates(ApplicationBase2 appStorage, AbstractProject project) {
		// Returns null for a null project, and also when no template is found, because the list is
		// created only for the first template. Each template is built by the subclass, loaded from
		// both storages and flagged through ProjectBase.storageContains.
		if(project == null) {
			return null;
		}
		final Collection templates 
		= appStorage.getProjectTemplates2(project.GetID());
		AbstractReportTemplate templateInstance;
		ArrayList serializableTemplates = null;
		if (templates != null) {
			for (Iterator it = templates.iterator(); it.hasNext();) {
				ReportUITemplate next = (ReportUITemplate) it.next();
				templateInstance = project.BuildReportTemplate(next.GetId(), 
						next.GetName(), next.IsGlobal(), next.GetDescription());
				templateInstance.load(appStorage.getStorage(), 
						project.GetProjectStorage().getDatabase(),
						project.getProjectName(), project.GetID());
				templateInstance.setFlagG(ProjectBase.storageContains(
						project.GetID(), templateInstance.getId()));
				if(serializableTemplates == null){
					serializableTemplates = new ArrayList();
				}
				serializableTemplates.add(templateInstance);
			}
		}
		return serializableTemplates;
	}
	
	/**
	 * Prompts until the name is a valid file name, and a cancelled input returns null. Unlike
	 * requireValidProjectName, this loop allows non-ASCII characters.
	 */
	public String promptValidProjectName(String projectName) {
		while (!FileUtils.isValidFileName(projectName))
		{
			String message = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "illegal.project.name");	
			JOptionPane.showMessageDialog(GetUIFrame(), message, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE);	

			projectName = JOptionPane.showInputDialog(GetUIFrame(),
					LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "valid.projectname"));
			if (projectName == null)
			{
				//user cancelled
				return null;
			}
		}
		return projectName;
	}
	
	/**
	 * Calls deleteProject, so the project is deleted when possible, not only checked. If the
	 * database or folder survives, an error is shown, naming the connected clients when storage
	 * reports any. A null status is returned without a message.
	 */
	public static DeleteProjectStatus checkProjectDeletable(String projectName, ApplicationBase2 appStorage) {
		DeleteProjectStatus status =appStorage.deleteProject(projectName);
		if (status != null &&  (!status.IsProjectDbDeleted() || 
				!status.IsProjectDirDeleted()) )
		{
			String info = status.GetConnectedClientsInfo();
			if (info != null) {
				JOptionPane.showMessageDialog(AbstractUserInterface.getMainWindow(),
						LocalizedStrings.format(AbstractApplication.getResourceBundle(),
								"delete.failed.prj.in.use", status.GetProjectDirectory(), info),
								LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "error"), JOptionPane.ERROR_MESSAGE);		
			} else {
				JOptionPane.showMessageDialog(AbstractUserInterface.getMainWindow(),
						LocalizedStrings.format(AbstractApplication.getResourceBundle(),
								"delete.failed", status.GetProjectDirectory()),
								LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "error"), JOptionPane.ERROR_MESSAGE);			
			}
		}
		return status;
	}
	
	public abstract void DisplayKeywordAnalysisOptions();
	
	public abstract boolean HasEnterpriseLicense(boolean showMessage);
	
	
	 
	public Vector getAllItems() {
		return uiState.getAllItems();
	}
	
	public AbstractSettingsPanel getUiItemAt(int selectedIndex) {
		return uiState.findItemById(selectedIndex);
	}
	
	/**
	 * Returns the proxy settings used by this project.
	 */
	public Vector getActiveProxies(){
		// Without an enterprise license, only the application default proxy is used, whatever the
		// mode.
		if(!HasEnterpriseLicense(false)){
			Vector activeProxies = new Vector();
			activeProxies.add(AbstractApplication.GetDefaultProxySettings());
			return activeProxies;
		}
		switch(getProxyMode()){
		case PROXY_MODE_GLOBAL:{
			// Global mode yields every global proxy only when global UseProxy is on, and null
			// otherwise. PROXY_MODE_NONE and unknown modes also give null.
			if(AbstractApplication.GetApplicationStorage().getBoolean("UseProxy", false)){
				return AbstractApplication.GetApplicationStorage().getProxiesSorted();
			}
			return null;
		}
		case PROXY_MODE_SELECTED:{
			// Directly selected proxies come first, in sorted order, followed by every proxy of
			// each selected category; a proxy chosen both ways appears twice.
			Vector activeProxies = new Vector();
			Vector allProxies = AbstractApplication.GetApplicationStorage().getProxiesSorted();
			Vector allProxyCategories = AbstractApplication.GetApplicationStorage().getProxyCategoriesList();
			HashSet selectedIds = getSelectedProxyIds();
			HashSet selectedCategories = getSelectedProxyCategories();
			for(Iterator it  = allProxies.iterator(); it.hasNext();) {
				ProxySettings currentSettings = (ProxySettings)it.next();
				if(selectedIds.contains(Integer.toString(currentSettings.getProxyMode()))){
					//we got a match
					activeProxies.add(currentSettings);
				}
			}
			for(Iterator it = allProxyCategories.iterator(); it.hasNext();) {
				ProxySettingsGroup currentGroup = (ProxySettingsGroup)it.next();
				if(!selectedCategories.contains(Integer.toString(currentGroup.getGroupIndex()))){
					//not for us
					continue;
				}
				Iterator sit  = currentGroup.getSettings().iterator();
				while(sit.hasNext()){
					activeProxies.add(sit.next());
				}
			}
			return activeProxies;
		}
		default:
			return null;
		}
	}
	
	/**
	 * The preference is a comma-separated list of ids, matched against each proxy's getProxyMode()
	 * value, and empty tokens are dropped. Example: "3,,5" gives {"3", "5"}, and "" gives an empty
	 * set.
	 */
	public HashSet getSelectedProxyIds(){
		HashSet ids = new HashSet();
		String selectedPref = GetProjectStorage().getPreference(PROXY_SELECTED_KEY, "");
		String[] nextTokens = selectedPref.split(",");
		if(nextTokens != null){
			for(int i = 0; i < nextTokens.length; i ++){
				if(nextTokens[i].length() > 0){
					ids.add(nextTokens[i]);
				}
			}
		}
		return ids;
	}
	
	/**
	 * Parses like getSelectedProxyIds but returns integers in stored order; a non-numeric token
	 * throws NumberFormatException.
	 */
	public ArrayList getSelectedProxyIdList(){
		ArrayList ids = new ArrayList();
		String selectedPref = GetProjectStorage().getPreference(PROXY_SELECTED_KEY, "");
		String[] nextTokens = selectedPref.split(",");
		if(nextTokens != null){
			for(int i = 0; i < nextTokens.length; i ++){
				if(nextTokens[i].length() > 0){
					ids.add(Integer.valueOf(nextTokens[i]));
				}
			}
		}
		return ids;
	}
	
	/**
	 * Joins the ids with commas in the set's iteration order. An empty set stores "", which reads
	 * back as empty.
	 */
	public void setSelectedProxyIds(HashSet selectedIds){
		StringBuffer preferenceValue = new StringBuffer();
		for(Iterator it = selectedIds.iterator(); it.hasNext();){
			String nextId = (String)it.next(); 
			preferenceValue.append(nextId);
			if(it.hasNext()){
				preferenceValue.append(",");
			}
		}
		GetProjectStorage().savePreference(PROXY_SELECTED_KEY, preferenceValue.toString());
	}
	
	/**
	 * Writes each element's toString value with commas, keeping list order.
	 */
	public void setSelectedProxyIdList(ArrayList selectedIds){
		StringBuffer preferenceValue = new StringBuffer();
		for(Iterator it = selectedIds.iterator(); it.hasNext();){
			preferenceValue.append(it.next());
			if(it.hasNext()){
				preferenceValue.append(",");
			}
		}
		GetProjectStorage().savePreference(PROXY_SELECTED_KEY, preferenceValue.toString());
	}
	
	/**
	 * Uses the same comma format as the proxy ids, under the category key, and holds group indexes
	 * matched against getGroupIndex().
	 */
	public HashSet getSelectedProxyCategories(){
		HashSet ids = new HashSet();
		String selectedPref = GetProjectStorage().getPreference(PROXY_CATEGORY_SELECTED_KEY, "");
		String[] nextTokens = selectedPref.split(",");
		if(nextTokens != null){
			for(int i = 0; i < nextTokens.length; i ++){
				if(nextTokens[i].length() > 0){
					ids.add(nextTokens[i]);
				}
			}
		}
		return ids;
	}
	
	/**
	 * Parses group indexes as integers in stored order; a non-numeric token throws
	 * NumberFormatException.
	 */
	public ArrayList getSelectedProxyCategoryList(){
		ArrayList ids = new ArrayList();
		String[] nextTokens = GetProjectStorage().getPreference(PROXY_CATEGORY_SELECTED_KEY, "").split(",");
		if(nextTokens != null){
			for(int i = 0; i < nextTokens.length; i ++){
				if(nextTokens[i].length() > 0){
					ids.add(Integer.valueOf(nextTokens[i]));
				}
			}
		}
		return ids;
	}
	
	/**
	 * Joins the categories with commas in the set's iteration order; an empty set stores "".
	 */
	public void setSelectedProxyCategories(HashSet selectedCategories){
		StringBuffer preferenceValue = new StringBuffer();
		for(Iterator it = selectedCategories.iterator(); it.hasNext();){
			String nextId = (String)it.next(); 
			preferenceValue.append(nextId);
			if(it.hasNext()){
				preferenceValue.append(",");
			}
		}
		GetProjectStorage().savePreference(PROXY_CATEGORY_SELECTED_KEY, preferenceValue.toString());
	}
	
	/**
	 * Writes each element's toString value with commas, keeping list order.
	 */
	public void setSelectedProxyCategoryList(ArrayList selectedCategories){
		StringBuffer preferenceValue = new StringBuffer();
		for(Iterator it = selectedCategories.iterator(); it.hasNext();){
			preferenceValue.append(it.next());
			if(it.hasNext()){
				preferenceValue.append(",");
			}
		}
		GetProjectStorage().savePreference(PROXY_CATEGORY_SELECTED_KEY, preferenceValue.toString());
	}
	
	public void setProxyMode(int proxyMode){
		GetProjectStorage().setIntPreference(PROXY_MODE_KEY, proxyMode);
	}
	
	/**
	 * Defaults to PROXY_MODE_GLOBAL when unset.
	 */
	public int getProxyMode(){
		return GetProjectStorage().getIntPreference(PROXY_MODE_KEY, PROXY_MODE_GLOBAL);
	}
	
	public Vector getUiProxyItems(){
		return uiState.getItems();
	}
	
	public abstract boolean CanUseMultipleProxies();
	
	/**
	 * Selected mode needs at least one id or category. Any mode other than NONE and SELECTED falls
	 * through to the global rule: true only when global UseProxy is on and at least one global
	 * proxy exists.
	 */
	protected boolean isProxyConfigured(){
		if(getProxyMode() == PROXY_MODE_NONE){
			return false;
		}
		
		if(getProxyMode() == PROXY_MODE_SELECTED){
			if((getSelectedProxyIds() == null || getSelectedProxyIds().size() == 0) && (getSelectedProxyCategories() == null || getSelectedProxyCategories().size() == 0)){
				return false;
			}
			return true;
		}
		//else: PROXY_MODE_GLOBAL -> return true only if use proxy is checked in global options
		boolean useProxy = AbstractApplication.GetApplicationStorage().getBoolean("UseProxy", false);
		final Vector proxySettings = AbstractApplication.GetApplicationStorage().getProxiesSorted();
		if(useProxy && proxySettings != null && proxySettings.size() > 0){
			return true;
		}
		return false;
	}
	
	public static String getCurrentProjectName(){
		// Null when no project is current.
		if(currentProject != null){
			return currentProject.projectName;
		}
		return null;
	}

	public static boolean isCurrentUpdateRunning() {
		return currentProject.UpdateIsRunning();
	}
	
	public void SetUpdateAvailableUI(String newVersion, boolean sendMail){
		//do nothing
	}
	
	/**
	 * Checks every cached template of every project, skipping the one with templateId so a
	 * template may keep its own name. Names are compared ignoring case. The first clash shows a
	 * warning naming the owner, or the localized global-template label when the key is not a known
	 * project, and returns true.
	 */
	public static boolean checkTemplateNameExists(ProjectResultSet prjResultSet, int templateId, String templateName){
		ReportTemplatesResultSet prjTemplStorage = AbstractApplication.GetApplicationStorage().getReportTemplateCache();
		if(prjTemplStorage == null){
			return false;
		}
		for(Iterator it = prjTemplStorage.GetKeys().iterator(); it.hasNext();){
			Integer currentProjectId = (Integer)it.next();
			String prjName = null;
			ProjectInformation prjInfo = (ProjectInformation)prjResultSet.GetValue(currentProjectId);
			if(prjInfo != null){
				prjName = prjInfo.GetProjectName();
			}
			else{
				prjName = LocalizedStrings.getString(resourceBundle, "global.template");
			}
			Collection templates = prjTemplStorage.GetSecondaryKeys(currentProjectId);
			if(templates == null){
				continue;
			}
			for(Iterator jt = templates.iterator(); jt.hasNext();){
				Integer curId = (Integer)jt.next();
				ReportUITemplate currentTemplate = (ReportUITemplate)prjTemplStorage.GetValue(currentProjectId, curId);
				if(currentTemplate.GetId() == templateId){
					continue;
				}
				if(currentTemplate.GetName().equalsIgnoreCase(templateName)){
					String warning = LocalizedStrings.format(resourceBundle, "global.name.exists", currentTemplate.GetName(), prjName);
					JOptionPane.showMessageDialog(AbstractUserInterface.getMainWindow(), warning);
					return true;
				}
			}
		}
		return false;
	}
	
	public abstract int[] GetInputTypes();
	
	public abstract Collection GetInputsForType(int inputType);
	
	/**
	 * Rejects names with any character above 0x7F as well as invalid file names, and prompts until
	 * both checks pass; cancel returns null. Unlike isValidProjectName, it applies no trimming,
	 * length limit or leading-dot rule.
	 */
	public static String requireValidProjectName(String projectName){
		boolean isNotAscii = false;
		if(projectName != null){
			for(int i = 0; i < projectName.length(); i ++){
				if(projectName.charAt(i) > 0x7F){
					isNotAscii = true;
					break;
				}
			}
		}
		while(!FileUtils.isValidFileName(projectName) || isNotAscii){
			//ask user for a new project name
			String message = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "illegal.project.name");
			JOptionPane.showMessageDialog(AbstractUserInterface.getMainWindow(), message, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE);
			projectName = JOptionPane.showInputDialog(AbstractUserInterface.getMainWindow(), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "valid.projectname"));
			if (projectName == null) {
				//user cancelled
				return null;
			}
			isNotAscii = false;
			for(int i = 0; i < projectName.length(); i ++){
				if(projectName.charAt(i) > 0x7F){
					isNotAscii = true;
					break;
				}
			}
		}
		return projectName;
	}
	
	protected BookmarkStore bookmarks;
	

	/**
	 * Created on first use and kept for this project.
	 */
	public BookmarkStore getBookmarks() {
		if (bookmarks == null) {
			bookmarks = new BookmarkStore(this);
		}
		return bookmarks;
	}

	public AbstractSettingsPanel getActiveReport(){
		return uiState.getSelected();
	}
	public int GetActiveReportIndex() {
		return uiState.getSelectedId();
	}

	public static class ProjectNameComparator implements Comparator {
		private boolean ascending;

		public ProjectNameComparator() {
			this(true);
		}

		public ProjectNameComparator(boolean ascending) {
			this.ascending = ascending;
		}

		public void setAscending(boolean ascending) {
			this.ascending = ascending;
		}

		public boolean isAscending() {
			return ascending;
		}

		/**
		 * Orders projects by name, ignoring case.
		 */
		public int compare(Object a, Object b) {
			ProjectInformation pInfoA = (ProjectInformation) a;
			ProjectInformation pInfoB = (ProjectInformation) b;
			return pInfoA.GetProjectName().compareToIgnoreCase(pInfoB.GetProjectName());
		}
	}
	
}
