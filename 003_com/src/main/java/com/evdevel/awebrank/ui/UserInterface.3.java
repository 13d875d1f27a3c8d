package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.GroupThread;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.LicenseManager;
import com.evdevel.awebrank.prefs.ApplicationOption;
import com.evdevel.awebrank.prefs.AwrPreferencesDialog;
import com.evdevel.awebrank.prefs.EmailPrefsPanel;
import com.evdevel.awebrank.prefs.PageSetupPrefs;
import com.evdevel.awebrank.prefs.PerformanceOptionsPanel;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.ui.reports.help.HelpReport;
import com.evdevel.awebrank.ui.reports.submitter.SubmittersPanel;
import com.evdevel.data.ProjectCategory;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.keywordanalyzer.KeywordAnalysisOption;
import com.evdevel.keywordanalyzer.KeywordAnalyzerReport;
import com.evdevel.project.AbstractProject;
import com.evdevel.resultset.ProjectCategoriesResultSet;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.settings2.ScheduleTemplate;
import com.evdevel.ui.AbstractMultipleReportTemplatesDialog;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.FtpOptionPanel;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.ui.SchedulerDialog;
import com.evdevel.ui.UpdateRunningDialog;
import com.evdevel.ui.contexthelp.ContextHelpPanel;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.ui.layout.ReportLayout;
import com.evdevel.ui.proxies.ProxyOptionPanel;
import com.evdevel.util.IMacOSXHandlersImpl;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;
import com.evdevel.util.ProjectCategoriesSelection;
import com.evdevel.util.StatusLogHandler;
import com.evdevel.util.prefs.PreferencesDialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

import javax.help.BadIDException;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.JTextComponent;

// This file holds part of the UserInterface class: tab and project-selection handling,
// the preference and help dialogs, and the nested listener and dialog classes.
// Members used here but declared in other parts of the class:
//   GenerateUIReport(ReportUITemplate, int, Boolean, boolean, boolean, boolean)
//   GetProject()
//   AddReportToUI(AbstractSettingsPanel)
//   savePreferences(boolean)
//   selectProject(String)
//   refreshProjects(ProjectResultSet, ProjectCategory)
//   SetUIFrameTitle(int)
//   handleProjectLocationChange()
//   setBorder(JButton, boolean)
//   DisplayFeatureNotAvailableMessage()
//   updateResumeControls(boolean)
//   LoadLastLayout()
//   class KeyNavigationAdapter
public class UserInterface extends AbstractUserInterface implements IMacOSXHandlersImpl, IContextHelpListener {
	private Vector reportTabs;

	private boolean ignoreTabChanges = false;
	private static boolean canCreateProject = false;
	/**
	 * The lock below must be held for every read or write of projectNames, since the filter thread
	 * iterates the list while the UI rebuilds the combo.
	 */
	private ArrayList projectNames = new ArrayList();   //elements are Strings, also read by the filter thread
	private Object projectNamesLock = new Object();		
	
	private ReportLayout currentLayout;
	
	private static final JLabel logLabel = new JLabel();
	private JProgressBar progressBar;
	
	private JComboBox comboBox;
	private ProjectCategoriesSelection categorySelection;
	
	private KeyNavigationAdapter keyHandler = new KeyNavigationAdapter();
	private boolean projectChangesEnabled = true;
				
	private final static ResourceBundle resourceBundle = Application.getResourceBundle();
	
	private JPanel mainPanel;
	private JTabbedPane tabbedPane;
	
	private ContextHelpPanel contextHelpPanel;
	
	private DelayedTask filterTask = new DelayedTask();
	private JSplitPane mainSplitPane;
	private int dividerLocation;
	
	private Action newProjectAction;
	private Action copyProjectAction;
	private Action deleteProjectAction2;
	private Action deleteProjectAction;
	private Action exportAction;	
	private Action importAction;
	private Action importCsvAction;
	private Action backupAction;
	private Action restoreProjectAction;	
	private Action removeDataAction;
	private Action duplicateProjectAction;
	
	private static PreferencesDialog preferencesDialog;
	private ChangeListener tabChangeListener;
	private ApplicationOption applicationOption;
	private ProxyOptionPanel proxyOption;
	private KeywordAnalysisOption keywordAnalysisOption;


	private JButton reportActionButton;
	
	private JMenuBar menuBar;
	private Action newAction;
	private Action gatherAction;
	private Action stopGatherAction;
	private Action cloneAction;
	private Action pauseAction;
	private Action refreshAction;
	private Action helpAction;
	private Action closeAction;
	private Action settingsAction;
	private Action exitAction;

	private static Application application;

	private HelpReport helpReport;
	private SubmittersPanel submittersPanel;
	public KeywordSuggestTool keywordSuggestTool;
	
	/**
	 * Debounce for the project filter: run() sleeps one second, then filters unless cancel() was
	 * called first. An interrupt only ends the sleep early; the cancelled flag is still checked
	 * afterwards.
	 */
	class DelayedTask extends GroupThread {
		boolean cancelled = false;
		
		public void cancel() {
			cancelled = true;
		}
		
		public DelayedTask() {
		}
		
		@Override
		public void run() {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			// The cancelled flag is set from another thread and is not volatile, so a cancel made
			// just before this check might not be seen.
			if (cancelled)
				return;
			
			// This runs on the worker thread, not the event thread. applyProjectFilter reads the
			// editor text here and hands only the Swing update to invokeLater.
			applyProjectFilter();
		}
	}
	
	class PopupBorderListener implements PopupMenuListener {
		JButton firstButton;
		JButton secondButton;
		
		PopupBorderListener(JButton btn1, JButton btn2) {
			firstButton = btn1;
			secondButton = btn2;
		}
		
		public void popupMenuCanceled(PopupMenuEvent e) {
			setBorder(firstButton, true);
			setBorder(secondButton, true);
		}
		
		public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			setBorder(firstButton, true);
			setBorder(secondButton, true);
		}
		
		public void popupMenuWillBecomeVisible(PopupMenuEvent e) {	}
	}
	
	class ReportTemplatesDialog extends AbstractMultipleReportTemplatesDialog {

		public ReportTemplatesDialog(Collection savedReports, AbstractProject project) {
			super(savedReports, project);
		}

		@Override
		protected AbstractReportTemplate generateReport(
				ReportUITemplate reportTemplate, int outCode) {
			// outCode 2 means save to disk, 1 means don't save, and any other value leaves the
			// choice null.
			Boolean saveToDisk = null;
			if (outCode == 2)
				saveToDisk = Boolean.TRUE;
			else if (outCode == 1)
				saveToDisk = Boolean.FALSE;
			
			return UserInterface.this.GenerateUIReport(reportTemplate, -1, saveToDisk, false, true, false);
		}
		
		@Override
		protected boolean validateSelection() {
			// Returning false blocks generation while an update runs or when the project has no
			// valid inputs; in the latter case a warning is shown.
			if (project.checkUpdateRunning())
				return false;
			
			// check reports for the current project are not empty
			if (!project.HasValidInputs()) {
							
				String message = LocalizedStrings.format7(UserInterface.resourceBundle, "report.empty.warning.text");
				String title = LocalizedStrings.format7(UserInterface.resourceBundle, "warning");
				JOptionPane.showMessageDialog(UserInterface.getParentWindow(), message, title, JOptionPane.WARNING_MESSAGE);
				return false;
			}
				
			return true;
		}
		
	}		
		
	
	private void installTabChangeListener() {
		if (tabChangeListener == null) {
			tabChangeListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					// Set by other code while tabs are added or removed in bulk, so that changes
					// made in code do not switch the active report.
					if (ignoreTabChanges) return;
					
					synchronized (UserInterface.this) {
						JTabbedPane pane = (JTabbedPane) e.getSource();		
						int idx = pane.getSelectedIndex();
						
						// An index of -1 means no tab is selected, for example while the pane is
						// empty.
						if (idx < 0)
							return;
						// reportTabs is indexed the same way as the tab pane; a tab position maps
						// to its panel only while the two stay in step.
						AbstractSettingsPanel panel = (AbstractSettingsPanel) reportTabs.get(idx);	
						GetProject().SetActiveReportAt(panel.getOrder());
						contextHelpPanel.SetReportContextHelp(panel.getContextHelp());
						
						updateReportButtonState();		
					}
					
				}
			};			
			tabbedPane.addChangeListener(tabChangeListener);
		}
		
		updateReportButtonState();
	}	
	
	private void updateReportButtonState() {
		int idx = tabbedPane.getSelectedIndex();
		if (idx < 0)
			return;

		AbstractSettingsPanel panel = (AbstractSettingsPanel) reportTabs.get(idx);
		// Reports with order 6, 7 and 9 have no report action, so the button is disabled for them.
		boolean enable = !(panel.getOrder() == 6 || panel.getOrder() == 7 || panel.getOrder() == 9);
		reportActionButton.setEnabled(enable);
	}
	
	public void Enable(boolean enable, boolean gatherEnable) {
		newAction.setEnabled(enable);
		newProjectAction.setEnabled(enable);
		
		canCreateProject = enable;		
		
		copyProjectAction.setEnabled(enable);
		deleteProjectAction.setEnabled(enable);
		duplicateProjectAction.setEnabled(enable);
		deleteProjectAction2.setEnabled(enable);
		
		exportAction.setEnabled(enable);
		importAction.setEnabled(enable);
		
		gatherAction.setEnabled(gatherEnable);
		stopGatherAction.setEnabled(gatherEnable);
		cloneAction.setEnabled(enable);
		helpAction.setEnabled(enable);
		closeAction.setEnabled(enable);
		refreshAction.setEnabled(enable);
		pauseAction.setEnabled(enable);
		settingsAction.setEnabled(enable);
		
		exitAction.setEnabled(enable);
		
		backupAction.setEnabled(enable);
		restoreProjectAction.setEnabled(enable);
		
		removeDataAction.setEnabled(enable);
		
		importCsvAction.setEnabled(enable);
				
		updateResumeControls(false);
	}	

	public static boolean CanCreateNewProject() {
		return canCreateProject;
	}	
	
	public void ShowProgressBar(final boolean visible) {
		
		// Hiding is delayed by half a second on a worker thread, so short tasks don't make the bar
		// flash. The visibility change itself happens on the event thread.
		new GroupThread() {
			@Override
			public void run() {
				if (!visible) {
					try {
						sleep(500);
					} catch (InterruptedException e) {
					}					
				}
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						progressBar.setVisible(visible);
						if (visible)
							progressBar.setValue(0);
					}
				});
			}
		}.start();
	}		
	
	public void SetLeftComponent(final JPanel panel) {
		// The divider position is read now, before the swap, and restored afterwards. Setting a
		// new left component would otherwise move the divider. A null panel keeps the current
		// component but still restores the divider.
		dividerLocation = mainSplitPane.getDividerLocation();
		
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (panel != null)
					mainSplitPane.setLeftComponent(panel);
				mainSplitPane.setDividerLocation(dividerLocation);
				mainSplitPane.repaint();
			}
		});
	}
	
	private void showSubmitters() {
		if (!LicenseManager.isAtLeastProfessional()) {
			DisplayFeatureNotAvailableMessage();
			return;			
		}
		
		// Tabs match by title prefix, so an open Submitters tab is reused instead of adding a
		// second one.
		int pos = findTabIndex(SubmittersPanel.panelName);
		if (pos != -1) {
			tabbedPane.setSelectedIndex(pos);
			return;
		}
		submittersPanel = SubmittersPanel.getInstance(this.GetProject());
		this.AddReportToUI(submittersPanel);

		submittersPanel.initialize();			
	}
	
	public void ShowMainFrame() {
		mainFrame.pack();
		SetUIFrameTitle(-1);
		restoreWindowBounds();

		LoadLastLayout();		
		mainFrame.setVisible(true);
		mainPanel.doLayout();		
	}
	
	public static int ShowNewProjectStepByStep() {
		return ShowNewProjectStepByStep(null);
	}
	
	public static int ShowNewProjectStepByStep(ArrayList availableAccounts) {
		if (!AbstractApplication.HasRight(3)) {
			showNoRightsWarning();
			return 0;
		}
		
		ProjectDialog dlg = new ProjectDialog(null, availableAccounts);
		int ok = dlg.show(getParentWindow());
		if (ok == 1) {
			Application.SetNewProject(
					dlg.getProjectName(), dlg.getWebsiteUrls(), dlg.getCompetitorUrls(), dlg.getKeywords(), dlg.getSearchEngines(), 
					dlg.getSearchDepth(),	dlg.getCountries(), ProjectDialog.getDefaultPeriods(),
					true, dlg.getAccounts(), dlg.getNotes(),
					dlg.getOwner(), dlg.getTags(), dlg.getCategoryId());
		}
		
		return ok;
	}
	
	
	public static void SetLogHandler() {
		mainFrame = new JFrame();
		mainFrame.setIconImage(appImage);		
	    statusLogHandler = new StatusLogHandler(mainFrame, logLabel,
	            LocalizedStrings.format7(Application.getResourceBundle(), "ds"), Application.getResourceBundle());
	    statusLogHandler.setLevel(AbstractApplication.getLogLevel());
	    Application.addLogHandler(statusLogHandler);		
	}
	
	@Override
	public void QuitApplication() {
		QuitApplication(true);
	}
	
	public void QuitApplication(boolean saveWindow) {
		// The inner IsInstanceUpdateRunning check repeats the outer one, so lastbtn stays 2 unless
		// the state changes in between.
		if (GetProject().IsInstanceUpdateRunning()) {
			int lastbtn = 2;
			if (!GetProject().IsInstanceUpdateRunning())
				lastbtn = 3;

			int result = UpdateRunningDialog.Show(getParentWindow(),
					resourceBundle.getString("warning"),
					lastbtn, true);
			// 2 cancels the quit. 1 quits once the gatherer stops. 0 stops gathering now and still
			// defers the quit to gatherer stop. Only when no update is running by then does it
			// cancel analysis and fall through to exit.
			if (result == 2)
				return;
							
			if (result == 1) {
				GetProject().SetQuitUponGathererStop();
				return;
			}
			
			if (result == 0) {
				if (GetProject().IsInstanceUpdateRunning()){
					GetProject().SetQuitUponGathererStop();
					if (GetProject().isAnalysisMode()) {
						KeywordAnalyzerReport.cancelAnalysis();
						GetProject().StopGathering();
					}
					else
						GetProject().StopGathering();
					return;
				} else {
					KeywordAnalyzerReport.cancelAnalysis();
				}
			}
		}	
		// Preferences are saved before the frame is hidden, so window bounds can still be read.
		savePreferences(saveWindow);	
		mainFrame.setVisible(false);
		Application.Quit();
		AbstractApplication.Exit(0);
	}
	
	public void ChangeProjectSelection(final String projectName, final ProjectResultSet rs, final boolean updateCategories) {
		if (comboBox == null)
			return;
		// The combo must be updated on the event thread. From other threads this blocks until the
		// update is done. If invokeAndWait fails, it updates directly on the calling thread as a
		// fallback.
		if (EventQueue.isDispatchThread()) {
			updateProjectCombo(projectName, rs, updateCategories);
		}
		else {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						updateProjectCombo(projectName, rs, updateCategories);							
					}
				});
			} catch (Exception e) {
				updateProjectCombo(projectName, rs, updateCategories);
			}
		}
	}
	
	private void updateProjectCombo(String projectName, ProjectResultSet rs, boolean updateCategories) {
		if (updateCategories) {
			ProjectCategoriesResultSet categoryRs = AbstractApplication.GetApplicationStorage().loadProjectCategories(true);
			Set keys = categoryRs.GetKeys();
			Vector categories = new Vector();
			// The "all" pseudo-category always goes first, followed by the stored categories in
			// key order.
			categories.add(ProjectCategory.kAllCategory);
			for (Iterator it = keys.iterator(); it.hasNext();) {
				categories.add((ProjectCategory) categoryRs.GetValue(it.next())); 
			}
			categorySelection.SetCategories(categories);			
		}	
			
		if (rs != null)
			refreshProjects(rs, categorySelection.GetSelectedCategory());
		comboBox.setSelectedItem(projectName);	
		comboBox.repaint();
	}
	
	public synchronized void InitPrefsDialog() {
		// The dialog is static and built only once. Later calls only refresh the proxy model.
		// applicationOption and keywordAnalysisOption are set only on the first build, so
		// DisplayNewPreferences relies on this call.
		if (preferencesDialog == null) {
	    preferencesDialog = new AwrPreferencesDialog(project, getParentWindow(), getHelpDialog()); 
	    applicationOption = new ApplicationOption(preferencesDialog, (Project) project, this);
	    preferencesDialog.AddOption(applicationOption);	    
	    
	    preferencesDialog.AddOption(new EmailPrefsPanel());
	    preferencesDialog.AddOption(new FtpOptionPanel());
	    
	    proxyOption = new ProxyOptionPanel((Project) project);
	    preferencesDialog.AddOption(proxyOption);

	    preferencesDialog.AddOption(new PerformanceOptionsPanel((Project) project));
	    preferencesDialog.AddOption(new PageSetupPrefs());
	    preferencesDialog.AddOption(new ReportPreferencesPanel((Project) project));
	    keywordAnalysisOption = new KeywordAnalysisOption(this.GetProject());
	    preferencesDialog.AddOption(keywordAnalysisOption);
		} else {
			proxyOption.refreshModel();
		}
	}	
	
	@Override
	public void DisplayNewPreferences(int showIndex) {
		InitPrefsDialog();
		preferencesDialog.SetSpecifiedOption(showIndex);
		preferencesDialog.ShowDialog();
		
		// A new project location reloads every stored preference group from the new place.
		// Otherwise only keyword analysis settings are pushed to the project.
		if (applicationOption.IsProjectLocationChanged()) {
			applicationOption.ResetProjectLocationChangedStatus();
			Application.SetNewProjectLocation();
			
			ApplicationOption.LoadValues();
			EmailPrefsPanel.readStoredSettings();
			PerformanceOptionsPanel.loadSettings();
			PageSetupPrefs.loadSettings();
			ReportPreferencesPanel.loadPrefs();
			handleProjectLocationChange();
		} else {
			GetProject().NotifyGlobalPrefsChanged(keywordAnalysisOption.getDensityEnabled(),
					keywordAnalysisOption.getOccurrencesEnabled(),
					keywordAnalysisOption.getProeminenceEnabled(),
					keywordAnalysisOption.getMaxWordsEnabled(),
					keywordAnalysisOption.getShowSuggestions());
		}
	}
	
	public static void SetLanguage(String language) {		
		// The language is always applied. The warning only appears when it differs from the
		// current one, ignoring case.
		if (language.compareToIgnoreCase(application.GetLanguage()) != 0) {
			JOptionPane.showMessageDialog(getParentWindow(), 
					LocalizedStrings.format7(resourceBundle,"language.change"),
					LocalizedStrings.format7(resourceBundle,"warning"),
					JOptionPane.WARNING_MESSAGE);		
		}
		application.SetLanguage(language);
	}	
	
	public static PreferencesDialog GetPrefDialog() {
		return preferencesDialog;
	}
	
	public void ShowHelpTab() {
		ShowHelpTab(null);
	}
	
	public static void RefreshProjectCombo() {
		UserInterface ui = (UserInterface) UserInterface.getInstance();
		if (ui == null) 
			return;
		
		ProjectCategory oldCategory = ui.categorySelection.GetSelectedCategory();
		
		ProjectCategoriesResultSet categoryRs = AbstractApplication.GetApplicationStorage().loadProjectCategories(true);
		Set keys = categoryRs.GetKeys();
		Vector categories = new Vector();
		categories.add(ProjectCategory.kAllCategory);
		for (Iterator it = keys.iterator(); it.hasNext();) {
			categories.add((ProjectCategory) categoryRs.GetValue(it.next())); 
		}
		ui.categorySelection.SetCategories(categories);			
		
		ui.refreshProjects(Application.GetStorage().loadProjects(null, true), oldCategory);
		ui.selectProject(ui.GetProject().getProjectName());						
	}
	
	public void ShowHelpTab(final String topic) {
		new GroupThread() {
			@Override
			public void run() {
				// The help report is created lazily off the event thread, then added to the UI on
				// it. A topic id the help set does not know is logged and otherwise ignored.
				if (helpReport == null) {
					helpReport = new HelpReport(GetProject());				
				}
				
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						AddReportToUI(helpReport);
						if (topic == null)
							return;
						try{
							helpReport.getHelpViewer().setCurrentID(topic);
						}catch(BadIDException e) {
							AbstractApplication.log2(Level.SEVERE, LocalizedStrings.format7(resourceBundle,"help.itemnotfound"), e);
						}										
					}
				});					
			}
		}.start();		
	}

	public void ShowSchedulerTemplate(ScheduleTemplate scheduleTemplate, SchedulerDialog dlg) {
		if (!AbstractApplication.HasRight(8)) {
			showNoRightsWarning();
			return;
		}
		
		if (!LicenseManager.isAtLeastProfessional()) {
			// Below Professional, an existing template is refused if its normalized mode is not 0,
			// or if the mode is 0 with priority -1. New templates (null) are always allowed.
			if (scheduleTemplate != null) { //existing template - check for premium scheduler features.
				if (scheduleTemplate.getNormalizedMode() != 0 
						||
					(scheduleTemplate.getNormalizedMode() == 0 &&
					 scheduleTemplate.getPriority() == -1)) {
					DisplayFeatureNotAvailableMessage();
					return;
				}							
			}							
		}		

		super.showSchedulerDialog(scheduleTemplate, dlg, new JulianDay());		
	}
	
	private void applyProjectSelection() {
		String projectName = (String) comboBox.getSelectedItem();
		// Re-selecting the current project does nothing. This check runs before the null check, so
		// a null selection also returns here unless the current name is null.
		if (this.project.getProjectName().equals(projectName))
			return;
		
		if (projectName == null)
			projectName = project.getProjectName();
		int remaining = project.getRemainingRecords();
		// While records are still remaining, switching is refused and the combo is put back to the
		// current project.
		if (remaining > 0) {
			JOptionPane.showMessageDialog(getParentWindow(), 
					LocalizedStrings.format5(
							Application.getResourceBundle(), 
							"cannot.change.project", 
							project.getProjectName(), 
							String.valueOf(remaining)), 
						LocalizedStrings.format7(Application.getResourceBundle(), 
								"warning"), 
						JOptionPane.WARNING_MESSAGE);
			ChangeProjectSelection(project.getProjectName(), null, false);
			return;
		}
		
		if (GetProject().IsInstanceUpdateRunning() || Project.isUpdateActive() || GetProject().isAnalysisMode()) {
			int result = UpdateRunningDialog.Show(getParentWindow(),
					resourceBundle.getString("warning"),
					1, true );
			// In UpdateRunningDialog, 2 means cancel: the combo reverts. 1 stops gathering and
			// defers the switch until the gatherer stops. If only analysis mode was active,
			// analysis is cancelled and the switch goes ahead now.
			if (result == 2) {
				ChangeProjectSelection(GetProject().getProjectName(), null, false);
				return;
			}
			
			if (result == 1) {
				if (GetProject().IsInstanceUpdateRunning() || Project.isUpdateActive()) {
					GetProject().SetChangeProjectUponGathererStop(projectName);
					if (GetProject().isAnalysisMode()) {
						KeywordAnalyzerReport.cancelAnalysis();
						GetProject().StopGathering(true);
					} else {
						GetProject().StopGathering(true);
					}
					return;
				} else {
					KeywordAnalyzerReport.cancelAnalysis();
				}
			}			
		}		
		
		final String name = projectName.trim();

		// A blank name or one with no stored project id (-1) just resets the combo to the current
		// project.
		if (name.length() == 0) {
			comboBox.setSelectedItem(project.getProjectName());
			return;
		}
		
		if (Application.GetApplicationStorage().openStorage((DatabaseAccess) null).GetProjectId(name) == -1 ) {
			comboBox.setSelectedItem(project.getProjectName());
			return;
		}
	
		// SetProjectName runs off the event thread so loading the project does not block the UI.
		new GroupThread() {
			@Override
			public void run() {
				GetProject().SetProjectName(name);
			}
		}.start();					
	}	
	
	private void resetProjectCombo() {		
		refreshProjects(Application.GetStorage().openStorage((DatabaseAccess) null), categorySelection.GetSelectedCategory());		
		comboBox.setSelectedItem(project.getProjectName());
		
		if (OsDetector.isMac())
			keyHandler.resetSelectedIndex();
	}	
	
	void rebuildProjectItems() {
		String selectedProject = (String) comboBox.getSelectedItem();
		
		// Turn off project change handling while items are removed and re-added. Otherwise each
		// model change would look like a user picking a project. It is turned back on before the
		// old selection is restored.
		this.projectChangesEnabled = false;
		comboBox.removeAllItems();
		synchronized (projectNamesLock) {
			int cnt = projectNames.size();			
			for (int i=0; i<cnt; ++i) {
				comboBox.addItem(projectNames.get(i));
			}
		}
		// The count passed here is one less than the items. setComboMaxRows adds two blank items
		// on Mac, so it must run after the real names are in.
		setComboMaxRows(comboBox.getItemCount() - 1);
		this.projectChangesEnabled = true;
		comboBox.setSelectedItem(selectedProject);	
	}
	
	private int findTabIndex(String tabTitle) {
		for (int i=0; i<tabbedPane.getTabCount(); ++i) {
			if (tabbedPane.getTitleAt(i).startsWith(tabTitle))
				return i;
		}
		return -1;
	}
	
	/**
	 * Each call cancels the pending task and starts a fresh one. A burst of edits therefore
	 * filters once, about a second after the last edit.
	 */
	private void restartFilterTask() {
		filterTask.cancel();
		filterTask = new DelayedTask();
		filterTask.start();
	}	
	
	private ArrayList filterProjectNames(String filter) {
		if (filter == null)
			return null;
		
		String lc = filter.trim().toLowerCase();
		ArrayList results = new ArrayList();
		synchronized (projectNamesLock) {		
			for (Iterator it = projectNames.iterator(); it.hasNext();) {
				String name = (String) it.next();
				String actualName = name.trim().toLowerCase();
				// An empty or all-blank filter matches every name. Otherwise this is a
				// case-insensitive substring match on the trimmed name, while the original
				// untrimmed name is what gets returned.
				if  (actualName.indexOf(lc) != -1 || lc.length() == 0) {
					results.add(name);
				}
			}
		}		
		
		return results;
	}
	
	/**
	 * On Mac, short lists get two trailing blank items and two extra rows. For example, 5 names
	 * gives maxRows 4, and the popup shows 6 rows. Elsewhere the popup is capped at 20 rows. For
	 * 19 or 20 it uses maxRows as given, which is 18 or 19, so the +2 never goes past 20.
	 */
	private void setComboMaxRows(int maxRows) {
		if (OsDetector.isMac()) {
			if (maxRows+2 < 20) {
				comboBox.addItem("");				
				comboBox.addItem("");
				comboBox.setMaximumRowCount(maxRows + 2);
			} else
				comboBox.setMaximumRowCount(20); 	
		} else {		
			if (maxRows <= 20) {
				if (maxRows + 2 < 20)
					comboBox.setMaximumRowCount(maxRows + 2);
				else
					comboBox.setMaximumRowCount(maxRows);
			}
			else
				comboBox.setMaximumRowCount(20);			
		}		
	}
	
	private void showFilteredItems(ArrayList filteredItems) {
		String term = ((JTextComponent)comboBox.getEditor().getEditorComponent()).getText();		
		comboBox.removeAllItems();
		
		int size = filteredItems.size(); 
		// With no matches the popup is hidden instead of showing an empty list. Change handling is
		// turned off around hidePopup so hiding is not taken as a selection.
		if (size == 0) {
			try {
				projectChangesEnabled = false;
				comboBox.hidePopup();
				projectChangesEnabled = true;
			} catch (Exception e) {}
			return;
		}

		// Change handling stays off until showPopup succeeds. If showPopup throws, the flag is
		// left false.
		projectChangesEnabled = false;
		for (int i=0; i<size; ++i) {
			comboBox.addItem(filteredItems.get(i));
		}			
		((JTextComponent)comboBox.getEditor().getEditorComponent()).setText(term);
		setComboMaxRows(size - 1);
		try {
			comboBox.showPopup();
			projectChangesEnabled = true;
		} catch (Exception e) {}
	}
	
	private void applyProjectFilter() {
		String filter = ((JTextComponent)comboBox.getEditor().getEditorComponent()).getText();
				
		if (filter == null)
			return;
		final ArrayList results = filterProjectNames(filter.toString());
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				showFilteredItems(results);
			}
		});
	}

	private void restoreWindowBounds() {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		int posx = Application.GetApplicationStorage().getInt("X", 50);
		int posy = Application.GetApplicationStorage().getInt("Y", 50);
		// A stored position off screen or negative falls back to 0. Size defaults to the screen
		// minus 100 wide, and minus 100 high, or 130 on Mac and Linux.
		if (posx < 0 || posx > screenSize.width)
			posx = 0;
		if (posy < 0 || posy > screenSize.height)
			posy = 0;
		
		int hdelta = 100;
		if (OsDetector.isMac() || OsDetector.isLinux())
			hdelta = 130;
		int width = Application.GetApplicationStorage().getInt("Width", screenSize.width - 100);
		int height = Application.GetApplicationStorage().getInt("Height", screenSize.height - hdelta);
		
		mainFrame.setLocation(posx, posy);
		mainFrame.setSize(width, height);			
		
		restoreWindowState();

		currentLayout = ReportLayout.DEFAULT;
	}
	
}
