package com.evdevel.awebrank.project;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.ServerLicense;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.LicenseManager;
import com.evdevel.awebrank.Splash;
import com.evdevel.awebrank.crawl.DataGathererListener;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.db.SqlStatements;
import com.evdevel.awebrank.events.DatabaseChangeInfo;
import com.evdevel.awebrank.registration.LicenseExpiredDialog;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.competition.CompetitionReport2;
import com.evdevel.awebrank.reports.rank.ExportRankReport;
import com.evdevel.awebrank.reports.export4.RankInTimeReport;
import com.evdevel.awebrank.reports.overview.OverviewReport;
import com.evdevel.awebrank.reports.export3.RankInTimeReport2;
import com.evdevel.awebrank.reports.output.SearchEngineRankTimeReport;
import com.evdevel.awebrank.reports.export.TopSitesReport2;
import com.evdevel.awebrank.reports.export2.TopSitesExportReport;
import com.evdevel.awebrank.reports.excel.VisibilityReport;
import com.evdevel.awebrank.ui.ProjectChooser;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.inputpanels.KeywordInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.SEInputPanel;
import com.evdevel.awebrank.ui.reports.overview.OverviewRankReport;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.event.DatabaseChangedEvent;
import com.evdevel.event.DatabaseChangedListener;
import com.evdevel.keywordanalyzer.WebsiteAnalysisDialog;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectDataAccess;
import com.evdevel.reports.AbstractReportGenerator;
import com.evdevel.resultset.ResultSet;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.userlogger.UserLogger;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;
import com.itextpdf.text.DocumentException;

import java.awt.Color;
import java.awt.EventQueue;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class Project extends AbstractProject implements DataGathererListener, DatabaseChangedListener {
	
	public static final int MODE_DEFAULT	= 0;
	public static final int MODE_MULTIPLE_DATE	= 3;
	
	private boolean autoRefresh = true;

	private MonthStorage caseStore;

	private ProjectStorage storage;
	
	private UserInterface userInterface;
	
	/** Cache that is cleared whenever URL colors or matched pages change. */
	private HashMap foundUrlPages;
	
    private boolean firstLoad = true;

	private boolean pendingSEChange;
	private boolean pendingURLChange;
	
	private int selectedSEId = -1;
	private int selectedKeyID = -1;
	
    private Vector recentURLIds;
    
	private HashSet dirtyIds;

	private Vector pendingItems;


    public static final String SELECTED_URL_COUNT = "NumberOfSelectedURLIds";
    public static final String numberOfSelectedSEsVisibilityIdsKey    = "NumberOfSelectedSEsVisibilityIds";
    public static final String SELECTED_URL_ID = "SelectedURLId";
    public static final String KEY_COMPETITION_ID = "KeyCompetId";
    
    
    /** Index of the last selected report tab whose index is at most 5. */
    public int fullUpdateCount;  

    public static final int MODE_SINGLE_DATE = 1;
 

    /**
     * Loads the project's data and, for an existing file, runs the load steps, license checks and
     * first-load dialogs. The date templates, last-project record and category cache reset run for
     * new files too.
     */
    @Override
    public void Load(boolean forceStorageLoad, boolean isNewFile) throws ConfigurationException{
        
    	AbstractApplication.log(Level.CONFIG, 
				"--------------------------------------------------------------------" +
				"Loaded project " + projectName);

        setNotificationsEnabled(true);
        
        loadProjectData(forceStorageLoad, isNewFile);
        
        bookmarks = null;
        
        // A new file has no stored data yet, so the load steps, license checks and start-up
        // dialogs are skipped.
        if (!isNewFile) {
            prepareLoad();
            finishLoad(forceStorageLoad, isNewFile);
            
            // With remote database access, only the server license is checked. No trial dialogs or
            // UI assistants are shown.
            if (AbstractApplication.IsRemoteDatabaseAccess()) {
				if (!ServerLicense.isServerLicenseLoaded()) {
					Application.GetStorage().checkLicenseAndServer();
				}else {
					Application.GetStorage().checkLicenseLimit();
				}
			}
            else {
            
				// autoRefresh starts true and is cleared at the end of Load, so the trial or
				// evaluation dialog appears only on the first load.
				if (userInterface != null && autoRefresh) {
					if (LicenseManager.isTrialMode()) {
						userInterface.ShowTrialDialog();
					}else if (LicenseManager.isLimited()) {
						Application.GetInstance().ShowEvaluationDialog(userInterface);
					}
				}
        			
	            if (Application.ShowUI()) {
					// The assistant and feature dialogs are Swing UI, so they always run on the
					// event dispatch thread.
					if (EventQueue.isDispatchThread()) {
						showAssistantOnLoad();
						showFeaturesIfVersionChanged();
						WebsiteAnalysisDialog.closeWindow();
					}else {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								showAssistantOnLoad();
								showFeaturesIfVersionChanged();
								WebsiteAnalysisDialog.closeWindow();
							}
						});
					}
	                }
            }
            
            // A trial project holding more than 45 distinct days of data is expired: a dialog with
            // a UI, otherwise the process exits with status -7.
            if (LicenseManager.isTrialMode()) {
				if (GetStorage().getAllDaysSet().GetKeys().size() > 45) {
					if (userInterface != null) {
						new LicenseExpiredDialog(UserInterface.getMainFrame(), true, false, false).ShowDialog();
					}else {
						Application.Exit(-7);
					}
				}
			}
        }

        //set the default multiple date templates to work on project
        GetDefaultMultipleSelectDateTemplates();
        GetStorage().loadDateTemplates();
        Application.GetStorage().recordLastProject(GetID());
        CategoryManager.invalidateCache();
        AbstractApplication.CheckNumberOfProjects(true);
        
        // Cleared after the first load so later loads skip the start-up dialogs.
        if (autoRefresh) {
        	autoRefresh = false;
        }
    }

    /**
     * Returns false only when nothing was chosen and no new project was requested. Creating a new
     * project opens the wizard and does not call Load.
     */
    @Override
    public boolean TryLoadProject(boolean loadAll) throws ConfigurationException {
       
        ProjectChooser lpc = (ProjectChooser) GetProjectChooserDialog();
        String projectNameToLoad = null;
        boolean createNewProject = false;
        // If the chooser dialog returns false, the last selected project is loaded instead of
        // asking again.
        if (!lpc.ShowDialog(true, true)) {
        	projectNameToLoad = Application.GetApplicationStorage().getLastSelectedProject();
        }else if (lpc.WasCanceled()) {
            projectNameToLoad = null;
        }else if(lpc.CreateNewProject()){
            projectNameToLoad = null;
            createNewProject = true;
        }else {
            projectNameToLoad = lpc.GetSelectedProjectName();
        }
        
        if (projectNameToLoad == null && !createNewProject) {
            return false;
        }

        if (projectNameToLoad == null) {
            UserInterface.ShowNewProjectStepByStep();
        } else {
        	
            this.projectName = projectNameToLoad;
            if (userInterface != null) {
            	userInterface.ChangeProjectSelection(projectName, Application.GetStorage().getProjects((DatabaseAccess) null), false); 
            }
            Load(loadAll, createNewProject);            
        }
        return true;
    }

	
	public int GetPreviouslySelectedNonRemovableTab(){
		return fullUpdateCount;
	}
	


	/**
	 * Report panels are Swing components, so the switch is always done on the event dispatch
	 * thread.
	 */
	@Override
	public void SetActiveReportAt(final int reportIndex){
		if (EventQueue.isDispatchThread()) {
			setActiveReport(reportIndex);
		}else {
			SwingUtilities.invokeLater(new Runnable() {
			
				public void run() {
					setActiveReport(reportIndex);
				}
			
			});
		}
	}
	
	private final void setActiveReport(int reportIndex){
		// Only indices up to 5 are remembered as the previously selected tab.
		if( reportIndex<= 5)
		{
			fullUpdateCount = reportIndex;
		}
		
		boolean found = false;
		Vector visible = getUiProxyItems();
		for(int i=0;i<visible.size();i++){
			int order = ((AbstractSettingsPanel)visible.get(i)).getOrder();
			if(order==reportIndex){
				found = true;
				break;
			}
		}
		
		// An index that matches no visible panel falls back to the first visible panel. Nothing
		// changes when no panel is visible.
		if(!found){
			if(visible.size()==0) return;
			reportIndex = ((AbstractSettingsPanel)visible.get(0)).getOrder();
		}
		
		AbstractSettingsPanel panel = uiState.getPanelAt(reportIndex);
		if(panel == null) return;
		
		// Swapping in the search engine and keyword input panels is turned off while the overview
		// report is active and turned back on for any other report.
		if(panel instanceof OverviewRankReport){
			SEInputPanel.getInstance(this).setSwapPanelsEnabled(false);
			SEInputPanel.getMultiSelectInstance(this).setSwapPanelsEnabled(false);
			KeywordInputPanel.getSelectionPanel(this).setSwapEnabled(false);
			KeywordInputPanel.getVisibilityPanel(this).setSwapEnabled(false);
			KeywordInputPanel.getCompetitionPanel(this).setSwapEnabled(false);
		}else{
			SEInputPanel.getInstance(this).setSwapPanelsEnabled(true);
			SEInputPanel.getMultiSelectInstance(this).setSwapPanelsEnabled(true);
			KeywordInputPanel.getSelectionPanel(this).setSwapEnabled(true);
			KeywordInputPanel.getVisibilityPanel(this).setSwapEnabled(true);
			KeywordInputPanel.getCompetitionPanel(this).setSwapEnabled(true);
		}
		
		AbstractApplication.log(Level.CONFIG, "Set " + uiState.getPanelAt(reportIndex).getTitleKey() + " as active report (index " + reportIndex + ") in project " + projectName);

		uiState.setActiveIndex(reportIndex);

		//now get the active report
		AbstractSettingsPanel activePanelItem = uiState.getActivePanel();

		// and present its data
		if (activePanelItem != null) {
			
			AbstractApplication.log(Level.FINE, "Active report is now: " + activePanelItem.getTitleKey());
			// A panel without a main component leaves the left side of the window unchanged.
			if(activePanelItem.getMainPanel() == null) return;

			userInterface.SetLeftComponent(activePanelItem.getMainPanel());
		} else {
			AbstractApplication.log(Level.FINE, "Cannot set active report.");
		}
	}
	
	/**
	 * On Java 1.5 the UI is built on the calling thread and the main window is shown here.
	 * Otherwise the UI is built synchronously on the event dispatch thread.
	 */
	public void SetUserInterface(){
		if (OsDetector.isJava15()) {
			SetUI();
			showMainWindow();
		}else {
        
	        try {
	            SwingUtilities.invokeAndWait(new Runnable() {
	                public void run(){
	                	SetUI();
	                }
	            });  
	        }catch (Throwable ex) {
				// invokeAndWait throws when already on the dispatch thread or when the task fails.
				// Either way the UI is then built directly on the current thread.
				Application.log(Level.SEVERE, "Error loading UI", ex);
				SetUI();
	        }
		}
	}

	public void SetUI(){
		// Once the first load is over, a configuration error stops the UI from being rebuilt.
		if (!firstLoad && getConfigurationError() != null) {
			return;
		}
		
		userInterface = UserInterface.GetInstance(this);
		userInterface.CreateUserInterface();
	}
	
	/**
	 * Only acts on Java 1.5. Other runtimes show the frame through showMainFrame.
	 */
	private void showMainWindow(){
		if(OsDetector.isJava15()){
			userInterface.ShowMainFrame();
			userInterface.finishInitialization();
			Splash.HideSplash();
			return;
		}
	}
	
	private void showMainFrame(){
		if(userInterface==null) return;
		if(OsDetector.isJava15()) return;
		
		// On the dispatch thread the frame is shown before the splash is hidden. When posted from
		// another thread, the splash is hidden first.
		if(EventQueue.isDispatchThread()){
			userInterface.ShowMainFrame();
			Splash.HideSplash();
		}else{
			SwingUtilities.invokeLater(new Runnable() {
		        public void run() {
		        	Splash.HideSplash();
		        	userInterface.ShowMainFrame();
		        }
		    });
		}
	}

	public boolean SetProjectName(String name) {
		return SetProjectName(name, false, false, true, false);
	}
	
	/**
	 * Writes "0" to the FullUpdateToday setting of the current project, which need not be this
	 * instance.
	 */
	public void ResetUpdateTodayStatus()
	{
		((Project) currentProject).GetStorage().putSetting("FullUpdateToday", "0", true);
	}

	public boolean SetProjectName(String name, boolean silent) {
		return SetProjectName(name, false, silent, true, false);
	}
	
	/**
	 * Returns false without an event while an update runs, or when there are no changes and no
	 * pending flags.
	 */
	public boolean Update(ArrayList searchEngines, ArrayList keywords, ArrayList domains, boolean openAudit, boolean isRebrand) {
		if(UpdateIsRunning()) return false;
		
		if((searchEngines!=null && searchEngines.size()!=0) || (keywords!=null && keywords.size()!=0) || (domains!=null && domains.size()!=0) || openAudit == true){
			updateDatabase(GetStorage().createProjectDatabaseAdapter(searchEngines, keywords, domains, openAudit));
			
			// The three passes add to one DatabaseChangeInfo, so listeners get one event carrying
			// every change type. The keyword list is classified by markURLChanges.
			DatabaseChangeInfo info = markURLColorChanges(domains, 
					  markUpdateFlags(searchEngines, 
							  markURLChanges(keywords, new DatabaseChangeInfo(0))));
			
			if(openAudit == true) info.addChangeType(DatabaseChangeInfo.CHANGE_TYPE_COLOR);
			if(isRebrand == true) info.addChangeType(DatabaseChangeInfo.CHANGE_TYPE_3);

			notifyChanged(info);
			
			return true;
		}
		else
		{
			// With no component changes, only the pending search engine and URL flags decide
			// whether an event is sent.
			DatabaseChangeInfo info = new DatabaseChangeInfo(0);
			if(pendingSEChange) info.addChangeType(DatabaseChangeInfo.CHANGE_TYPE_SEARCH_ENGINE);
			if(pendingURLChange) info.addChangeType(DatabaseChangeInfo.CHANGE_TYPE_URL);

			if(!pendingSEChange && !pendingURLChange){
				return false;
			}
			// The flags are cleared only after an event is built from them, so no pending change
			// is dropped.
			pendingURLChange = false;
			pendingSEChange = false;
			notifyChanged(info);
			return true;
		}
	}
	
	private void notifyChanged(DatabaseChangeInfo changeInfo){
		// Stale selections are reset before listeners run, so they never see the id of a removed
		// search engine or query.
		clearStaleSelection();
		DatabaseChangedEvent evt = new DatabaseChangedEvent(caseStore.instance(), changeInfo);
		notifyDatabaseChanged(evt);
	}

	private void clearStaleSelection() {
		// Search engine ids are held as strings, so the selected id is compared as text. For
		// example, 7 becomes "7", and -1 never matches.
		Collection c = GetSearchEngines(null).GetValues("1"); 
		String selectedSEIdString = Integer.toString(selectedSEId);
		if( c==null || !c.contains(selectedSEIdString)){
			selectedSEId = -1;
		}
		
		if( GetStorage().getQueryById(selectedKeyID)==null ){
			if(this.recentURLIds!=null){
				// Only the first entry equal to the removed query id is dropped.
				for(Iterator it = this.recentURLIds.iterator(); it.hasNext();){
					Object obj = it.next();
					if( ((Integer)obj).intValue()==selectedKeyID ){
						// Removing through the Vector while iterating is allowed here only because
						// the loop stops at once. Calling next() afterwards would throw
						// ConcurrentModificationException.
						this.recentURLIds.remove(obj);
						break;
					}
				}
			}
			selectedKeyID = -1;
		}
	}

	/**
	 * Any non-empty list adds CHANGE_TYPE_3. Statuses 0, 3 and 5 also reset the full-update-today
	 * setting, once per call.
	 */
	private DatabaseChangeInfo markUpdateFlags(ArrayList searchEngines, DatabaseChangeInfo dbInfo) {

		if(dbInfo==null) dbInfo = new DatabaseChangeInfo(0);

		boolean needReset = false;
		if(searchEngines!=null && searchEngines.size()>0){
			for (Iterator iter = searchEngines.iterator(); iter.hasNext();) {
				ProjectComponent pcomp = (ProjectComponent) iter.next();
				switch(pcomp.status){
				case 0:
				case 3:
				case 5:
					needReset = true;
					break;
				}
			}
			dbInfo.addChangeType(DatabaseChangeInfo.CHANGE_TYPE_3);
			if(needReset) ResetUpdateTodayStatus();
		}
		return dbInfo;
	}

	private DatabaseChangeInfo markURLChanges(ArrayList urls, DatabaseChangeInfo dbInfo) {
		if(dbInfo==null) dbInfo = new DatabaseChangeInfo(0);

		boolean updateFlags = false;
		if(urls!=null && urls.size()>0){
			for (Iterator iter = urls.iterator(); iter.hasNext();) {
				ProjectComponent pcomp = (ProjectComponent) iter.next();

				// For statuses -1, 0 and 1, a component with a builder is compared with its
				// earlier state. If it was in status 3 or 4, the change counts as a domain change.
				switch(pcomp.status){
				case -1:
				case 0:
				case 1:{
					if(pcomp.builder == null)
						dbInfo.addChangeType(DatabaseChangeInfo.CHANGE_TYPE_URL);
					else {
						ProjectComponent oldPcomp = pcomp.builder.build();
						if(oldPcomp.status != 3 && oldPcomp.status != 4)
							dbInfo.addChangeType(DatabaseChangeInfo.CHANGE_TYPE_URL);
						else
							dbInfo.addChangeType(DatabaseChangeInfo.CHANGE_TYPE_DOMAIN);
					}
					// Of the first group, only status 0 resets the full-update-today setting.
					if(pcomp.status == 0)
						updateFlags = true;
					break;
				}
				case 2:
				case 4:
					dbInfo.addChangeType(DatabaseChangeInfo.CHANGE_TYPE_DOMAIN);
					break;
				case 3:
				case 5:
					dbInfo.addChangeType(DatabaseChangeInfo.CHANGE_TYPE_DOMAIN);
					updateFlags = true;
					break;
				// Unknown statuses count as URL changes.
				default:
					dbInfo.addChangeType(DatabaseChangeInfo.CHANGE_TYPE_URL);
					break;
				}
			}

			if(updateFlags)
				ResetUpdateTodayStatus();
		}
		return dbInfo;
	}
	
	public void ClearURLColorHash() {
		foundUrlPages.clear();		
	}
	
	/**
	 * Status -1 adds the search engine change type. Every other status adds the color type.
	 * Statuses -1, 2, 5, 6 and 7 also clear both the local page cache and the storage's
	 * matched-URL cache.
	 */
	private DatabaseChangeInfo markURLColorChanges(ArrayList urls, DatabaseChangeInfo dbInfo) {
		if(dbInfo==null) dbInfo = new DatabaseChangeInfo(0);
		
		boolean clearFoundPages = false;
		if(urls!=null && urls.size()>0){
			for (Iterator iter = urls.iterator(); iter.hasNext();){			
				
				ProjectComponent pcomp = (ProjectComponent)iter.next();
				
				switch(pcomp.status){
				case -1:
				{
					clearFoundPages = true;
					dbInfo.addChangeType(DatabaseChangeInfo.CHANGE_TYPE_SEARCH_ENGINE);
					break;
				}
				default:
					if(pcomp.status == 5 || pcomp.status == 2 || pcomp.status == 6 || pcomp.status == 7)
					{
						clearFoundPages = true;
					}
					dbInfo.addChangeType(DatabaseChangeInfo.CHANGE_TYPE_COLOR);
					break;
				}
			}
		}

		// Both caches are cleared together so neither keeps matches the other has dropped.
		if(clearFoundPages){
			foundUrlPages.clear();
			GetStorage().clearMatchedURLCache();
		}
		
		return dbInfo;
	}
	
	/**
	 * Returns null for a null color or URL, or an unknown URL, and an empty list when no URLs
	 * match. Only the returned components carry the new color. Nothing is stored by this method.
	 */
	public ArrayList UpdateProjectURLColor(String urlString, Color newColor, DatabaseAccess db){
		if (newColor == null || urlString == null ) return null;
		
		int urlId = GetURLID(urlString, db);
		if (urlId == -1) return null;
		
		IntHashSet idSet = GetStorage().getMatchedURLIdSet(urlId, db);

		ProjectStorage storage = GetStorage();

		ArrayList urlList = new ArrayList();
		if (idSet == null) return urlList;
		
		int[] ids = idSet.getKeys();
		for (int i = 0; i < ids.length; i++) {
			int id = ids[i];
			
			// Matched ids without a domain page are skipped.
			DomainPage domainPage = storage.getDomainPages(db).GetPageForId(id);
			if (domainPage != null) {
				UpdateProjectURLColor(urlList, domainPage, newColor, db);
			}
		}
		
		return urlList;
	}


	/**
	 * Sets the color on the domain value itself and adds it as a status -1 component. In
	 * markURLColorChanges that status clears the matched-page caches. A domain shared by several
	 * pages is added once per page.
	 */
	public void UpdateProjectURLColor(ArrayList urls, DomainPage d, Color color, DatabaseAccess db){
		DomainValue dv = (DomainValue)GetStorage().getDomains(db).GetValue(d.GetDomainName());
		ProjectComponent pc = new ProjectComponent(dv.GetDomain(), -1);
		dv.SetColor(color);
		pc.value = dv;
		urls.add(pc);
	}
			
	/**
	 * Unlike UpdateDomain, this runs even while an update is in progress and does not reset stale
	 * selections.
	 */
	public void NotifyURLsChanged(ArrayList urls) {
		updateDatabase(GetStorage().createDomainsProjectAdapter(urls));
		DatabaseChangeInfo info = markURLColorChanges(urls, null);
        notifyDatabaseChanged(new DatabaseChangedEvent(caseStore.instance(), info));
	}

	public void UpdateDomain(ProjectComponent pc) {
		// Changes are ignored without notice while an update runs.
		if(UpdateIsRunning()) return;
		
		updateDatabase(GetStorage().createDomainProjectAdapter(pc));
		ArrayList urls = new ArrayList();
		urls.add(pc);
		
		DatabaseChangeInfo info = markURLColorChanges(urls, null);
        DatabaseChangedEvent evt = new DatabaseChangedEvent(caseStore.instance(), info);
        notifyDatabaseChanged(evt);
	}
	
	/**
	 * Returns null without a message when the license is below professional, for unlisted report
	 * types, and for types 8 and 9 without an enterprise or server license.
	 */
	public AbstractReportGenerator GenerateReport(ReportTemplate rt, Object selectionKey) {
		if(!LicenseManager.isAtLeastProfessional()) return null;
		
		rt.setFailed(false);
		
		String errorMessage = null;
		boolean runningApp = Application.ShowUI();
		
		String name = rt.getTemplateName()!=null 
		? "'" +  rt.getTemplateName() + "'" 
		: LocalizedStrings.getString(Application.getResourceBundle(), "quick.report");
		
		AbstractReportGenerator generator = null;
		try {
			// An empty search engine, query or page selection sets the error message before
			// returning, so the finally block still reports it.
			if(rt.getSelectedSes().size()==0 || rt.getFilteredQueries().size()==0 || rt.getSelectedPages().size()==0){
				errorMessage= LocalizedStrings.getString(resourceBundle, "report.empty.warning.text") + " " + "(" + rt.getTemplateName() + ")";
				return null;
			}
						
			if(rt.ensureOutputDirectory() == false){
				errorMessage= LocalizedStrings.format(resourceBundle, "report.path.invalid", rt.getBaseDir());
				AbstractApplication.log(Level.INFO, errorMessage);
				return null;
			}
			
			switch(rt.getReportType()){
			case 0: {
				if (rt.isMultipleDate()){
					generator = new RankInTimeReport2(this, rt , runningApp);
				}else{
					generator = new com.evdevel.awebrank.reports.currentrank.CurrentRankReportSection(this, rt , runningApp);
				}
				break;
			}
			case 1:
				generator = new TopSitesReport2(this, rt , runningApp);
				break;
			case 2:
				generator = new OverviewReport(this, rt , runningApp);
				break;
			case 3:
				if (rt.isMultipleDate()){
					generator = new SearchEngineRankTimeReport(this, rt , runningApp);
				}else{
					generator = new com.evdevel.awebrank.reports.html.SeRankReport(this, rt , runningApp);
				}
				break;
			case 4: {
				if (rt.isMultipleDate()){
					generator = new RankInTimeReport(this, rt,runningApp);
				}else{
					generator = new com.evdevel.awebrank.reports.keywordrank.RankReport(this, rt , runningApp);
				}
				break;
			}
			case 5:{
				generator = new VisibilityReport(this, rt , runningApp);
				break;
			}
			case 6:{
				generator = new CompetitionReport2(this, rt , runningApp);
				break;
			}
			case 8:{
				if(!LicenseManager.isEnterpriseOrServer()) return null;				
				generator = new TopSitesExportReport(this, rt , runningApp);
				break;
			}
			case 9: {
				if(!LicenseManager.isEnterpriseOrServer()) return null;				
				generator = new ExportRankReport(this, rt , runningApp);
				break;
			}
			}
		} catch (IOException ex) {
			errorMessage = LocalizedStrings.format(resourceBundle, "rep.writer.err", name, LocalizedStrings.getString(resourceBundle, "rep.writer.access.err"));	
			AbstractApplication.log(Level.INFO, errorMessage, ex);
		} catch (DocumentException ex) {
			errorMessage = LocalizedStrings.format(resourceBundle, "rep.writer.err", name, LocalizedStrings.format(resourceBundle, "rep.writer.doc.err", rt.getOutputFileName(rt.getExtension()) )); 
			AbstractApplication.log(Level.INFO, errorMessage, ex);	
		} catch (Throwable ex) {
			errorMessage = LocalizedStrings.format(resourceBundle, "rep.writer.err", name, LocalizedStrings.getString(resourceBundle, "rep.writer.access.err"));
			AbstractApplication.log(Level.INFO, errorMessage, ex);	
		}finally {
			// A return here replaces any return from the try block. Every recorded error yields
			// null.
			if(errorMessage != null) {
				rt.setFailed(true);
				// A dialog is shown only when the UI runs and no update is active. Without a UI,
				// the failure goes to the user log at level 2.
				if(runningApp && !isUpdateActive())
					JOptionPane.showMessageDialog(GetUIFrame(), errorMessage, LocalizedStrings.getString(Application.getResourceBundle(), "error"),  JOptionPane.ERROR_MESSAGE);
				if(!runningApp) {
					String logString = LocalizedStrings.format(resourceBundle, "event.report.failed.generated", rt.getTemplateName(), errorMessage);
					UserLogger.getInstance().logMessage(2, logString);
				}
				return null;
			}
		}
		
		// Without a UI, the user log gets type 0 for email reports and type 2, with the
		// generator's error message, otherwise.
		if(generator!=null){
			generator.setReportData(selectionKey);
			generateReport(generator);			
			if(!runningApp){
				UserLogger logger = UserLogger.getInstance();
				int type = -1;
				String logString = "";
				if(generator.isEmailReport()){
					type = 0;
					logString = LocalizedStrings.format(resourceBundle, "event.report.generated", rt.getTemplateName()); 
				}else{
					errorMessage = generator.getErrorMessage();
					type = 2;
					logString = LocalizedStrings.format(resourceBundle, "event.report.failed.generated", rt.getTemplateName(), errorMessage);
					
				}
				logger.logMessage(type, logString);
			}
		}
		return generator;
	}
	
	/**
	 * Only the first template built from the UI template is generated.
	 */
	public AbstractReportGenerator GenerateReport(ReportUITemplate rt) {
		if(!LicenseManager.isAtLeastProfessional()) return null;
		if(rt == null){
			return null;
		}
		ArrayList list = new ArrayList();
		list.add(rt);
		
		ArrayList reports = buildReportTemplates(list, false);
		if(reports==null || reports.size()==0) return null;
		
		return GenerateReport((ReportTemplate)reports.get(0));
	}
	
	public AbstractReportGenerator GenerateReport(ReportTemplate rt){
		return GenerateReport(rt, null);
	}
	
	/**
	 * Ignored while an update runs. Stale selections are reset here because this path does not go
	 * through notifyChanged.
	 */
	public void UpdateSE(ProjectComponent pc) {
		if(UpdateIsRunning()) return;
		
		updateDatabase(GetStorage().createSEProjectAdapter(pc));
		ArrayList searchEngines = new ArrayList();
		searchEngines.add(pc);
		DatabaseChangeInfo info = markUpdateFlags(searchEngines, null);
		clearStaleSelection();
        
        DatabaseChangedEvent evt = new DatabaseChangedEvent(caseStore.instance(), info);
		notifyDatabaseChanged(evt);
	}

	
	/**
	 * The result stays null until execute has run.
	 */
	private class CollectionUrlReader extends ProjectDataAccess {
	    
	    private IntHashSet keyIds;
	    private IntHashSet result;
	    
	    public CollectionUrlReader(IntHashSet keyIds){
	        this.keyIds = keyIds;
	    }
	    
	    public IntHashSet getResult(){
	        return result;
	    }

	    @Override
	    public void execute() throws SQLite.Exception {
	        result = GetStorage().getMatchedURLIdsForSet(keyIds, this);
	    }
	    
	    @Override
	    public String getTitle() {
	        return "ProjectURLReaderForCollection";
	    }
	    
	}
	
	/**
	 * The result stays null until execute has run.
	 */
	private class ProjectURLReader extends ProjectDataAccess {
		
		private int urlId;
		private IntHashSet urlIds;
		
		public ProjectURLReader(int urlId){
			this.urlId = urlId;
		}
		
		public IntHashSet getResult(){
			return urlIds;
		}

		@Override
		public void execute() throws SQLite.Exception {
			urlIds = GetStorage().getMatchedURLIdSet(urlId, this);
		}
		
		@Override
		public String getTitle() {
			return "ProjectURLReader";
		}
		
	}
	
	/**
	 * Static, so it holds no project instance. The notes are read through the static
	 * GetAllUserNotes.
	 */
	private static class AllNotesReader extends ProjectDataAccess {

		private ArrayList notes;

		@Override
		public void execute() throws SQLite.Exception {
			
			ResultSet rs = new ResultSet();
			queryInto(SqlStatements.selectAllNotes(), rs);
			notes = Project.GetAllUserNotes(rs, this);
		}
		
		@Override
		public String getTitle() {
			return "AllNotesReader";
		}
		
		public ArrayList getNotes(){
			return notes;
		}
		
		
	}
	

	//key made of a search engine id and a URL id
	public static class ProjectPageKey {
		
	    public int seId = -1;
	    public int urlId = -1;
	    
	    /**
	     * Either id left at -1 marks that part of the key as unset.
	     */
	    public ProjectPageKey(int seId, int urlId){
	        this.seId = seId;
	        this.urlId = urlId;
	    }
	    
	    @Override
	    public boolean equals(Object obj){
	    	if(!(obj instanceof ProjectPageKey)) return false;
	    	ProjectPageKey otherKey = (ProjectPageKey)obj;
	    	return this.seId == otherKey.seId && this.urlId == otherKey.urlId;
	    }
	    
		@Override
		public int hashCode() {
			// Hashing the text form matches equals, because equal ids give equal strings. For
			// example, se 3 and url 12 give "[SE 3] : [URL 12]".
			return this.toString().hashCode();
		}

		@Override
		public String toString() {
			return "[SE " + seId + "] : [URL " + urlId + "]";
		}

    }

}
