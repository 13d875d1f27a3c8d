package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationBase2;
import com.evdevel.awebrank.AdvancedWebRanking;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.LicenseManager;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.registration.LicenseRegistrationDialog;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.ui.reports.help.HelpReport;
import com.evdevel.awebrank.ui.reports.inputpanels.ReportInputPanelManager;
import com.evdevel.awebrank.ui.reports.progress.ProgressReport;
import com.evdevel.awebrank.ui.reports.submitter.SubmittersPanel;
import com.evdevel.data.ProjectCategory;
import com.evdevel.db.QueryContext;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectInformation;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.resultset.ProjectCategoriesResultSet;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.ui.AbstractMultipleReportTemplatesDialog;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.ui.layout.LayoutManager;
import com.evdevel.ui.layout.ReportLayout;
import com.evdevel.ui.util.ResourceIcons;
import com.evdevel.util.CategoryListener;
import com.evdevel.util.IMacOSXHandlersImpl;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;
import com.evdevel.util.ProjectCategoriesSelection;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.util.prefs.Preferences;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Main user interface of the application
 */
public class UserInterface extends AbstractUserInterface implements IMacOSXHandlersImpl, IContextHelpListener
{
	/** The tabs */
	private Vector reportTabs;
	
	/** flag set while the report tabs are rebuilt for a layout */
	private boolean ignoreTabChanges = false;

	/** The names of the projects shown in the project combo */
	private ArrayList projectNames = new ArrayList();

	/** An object used for synchronizing the access to the projectNames member */
	private Object projectNamesLock = new Object();
	
	private JMenu layoutMenu;
	private ReportLayout currentLayout;
	
	/** Log label for the status bar */
	private static final JLabel logLabel;

	/** The Progress bar for the application */
	private JProgressBar progressBar;

	/** The Project Panel */
	private JPanel projectPanel;

	/** The combo box for selecting the project */
	private JComboBox comboBox;

	/** The panel used to let a user select which Project Categories */
	private ProjectCategoriesSelection categorySelection;

	/** The key adapter for the project */
	private KeyNavigationAdapter keyHandler = new KeyNavigationAdapter();

	/** whether a project chosen in the combo popup is applied */
	private boolean ignoreProjectChanges = true;
	
	/**The resource bundle used for this UI **/
	private static final ResourceBundle resourceBundle;
	
	/** tabbedPane */
	private JTabbedPane tabbedPane;

	
	/** ContextHelpSplit pane */
    private JSplitPane contextHelpSplitPane;
    
	/** Main split pane */
	private JSplitPane mainSplitPane;
	
	/** Remembered divider location */
	private int dividerLocation;
	
	/** Status Panel */
	private JPanel statusPanel;
	
	/** Tab change listener */
	private ChangeListener tabChangeListener;
	
	/** The current menu bar */
	private JMenuBar menuBar;
	
	/** The current application refernece */
	private static Application application;

	/** Help Report */
	private HelpReport helpReport;
	
	/** Submitters panel */
	private SubmittersPanel submittersPanel;
	
	/** Keyword suggestion tool */
	public KeywordSuggestTool keywordSuggestTool;
	
	class ReportTemplatesDialog extends AbstractMultipleReportTemplatesDialog
	{
		public ReportTemplatesDialog(Collection allReportCategories, AbstractProject project)
		{
			super(allReportCategories, project);
		}

		@Override
		protected AbstractReportTemplate generateReport(ReportUITemplate reportUITemplate, int outputOption)
		{
			// outputOption 2 means print, 1 means no print, and any other value leaves printIt
			// null.
			Boolean printIt = null;
			if(outputOption == 2)
				printIt = Boolean.TRUE;
			else if (outputOption == 1)
				printIt = Boolean.FALSE; 
			ReportTemplate templ = UserInterface.this.GenerateUIReport(reportUITemplate, -1, printIt, false, true, false);
			return templ;
		}

		@Override
		protected boolean validateSelection()
		{
			// A running update blocks report generation without a message. Missing inputs show a
			// warning instead.
			if (project.checkUpdateRunning())
				return false;
			else if (!project.HasValidInputs())
			{
				String message = LocalizedStrings.getString(resourceBundle, "report.empty.warning.text"); 
				String title = LocalizedStrings.getString(resourceBundle, "warning");
				JOptionPane.showMessageDialog(UserInterface.getParentFrame(), message, title, JOptionPane.WARNING_MESSAGE);
				return false;
			}
				return true;
		}
	}

	
	class PopupButtonListener implements ActionListener
	{
		JButton anchorButton;
		JButton secondButton;
		JPopupMenu popupMenu;

		PopupButtonListener(JButton anchorButton, JButton secondButton, JPopupMenu popupMenu)
		{
			this.anchorButton = anchorButton;
			this.secondButton = secondButton;
			this.popupMenu = popupMenu;
		}

		public void actionPerformed(ActionEvent e)
		{
			// Only clicks on the second button open the popup. The anchor button is used just to
			// position it.
			if (( JButton ) e.getSource() != secondButton)
				return;

			setBorder(anchorButton, false);
			setBorder(secondButton, false);

			// The popup opens at the anchor's left edge, one button height below its y position.
			popupMenu.show(anchorButton, 0, anchorButton.getY() + ( int ) anchorButton.getSize().getHeight());
		}
	}
	
	class ChangeLayoutAction extends AbstractAction {
        private ReportLayout mLayout;
        
        public ChangeLayoutAction(ReportLayout layout) {
            mLayout = layout;
            putValue(Action.NAME, mLayout.getName());
        }

        public void actionPerformed(ActionEvent e) {
            // Choosing the layout whose name matches the current one does nothing. With no current
            // layout, any choice switches.
            if (null != currentLayout) {
                if (!mLayout.getName().equals(currentLayout.getName())) {
                    switchLayout(mLayout);
                }
            } else {
                switchLayout(mLayout);
            }
        }
    }
	
	/**
	 * Save the user Preferences
	 */
	private void savePreferences(boolean savePrefs)
	{
		// Window position is stored first so it is kept even if a later step in this method
		// throws.
		Application.GetApplicationStorage().setInt("X", mainFrame.getLocation().x);
		Application.GetApplicationStorage().setInt("Y", mainFrame.getLocation().y);
		
		saveWindowState();
		
		Preferences pref = Preferences.userNodeForPackage(AdvancedWebRanking.class);
		boolean isSavedUserNameSaved = pref.getBoolean("LastUserNameExistsInPrefs", false);
		// Credentials are written only when a profile exists and either they were saved before or
		// the stored password hash differs from the empty-password MD5. A user without a password
		// is never written to Preferences unless an earlier save already set the flag.
		if ((AbstractApplication.GetUserProfile() != null) && 
				(isSavedUserNameSaved || !AbstractApplication.GetUserProfile().GetEncPassword().equals(ApplicationBase2.EMPTY_PASSWORD_MD5))) {
		    
			pref.putBoolean("LastUserNameExistsInPrefs", true);
			pref.put("LastUserName", AbstractApplication.GetUserProfile().GetUserName());
			pref.put("LastUserPassword", AbstractApplication.GetUserProfile().GetEncPassword());
		}
		// The context help divider is stored only while the help split pane is the right component
		// of the main split pane. Otherwise its location would not reflect what the user sees.
		if(contextHelpSplitPane.equals(mainSplitPane.getRightComponent()))
		{
		    Application.GetApplicationStorage().setInt("ContextHelpDivider", contextHelpSplitPane.getDividerLocation());
		}
		
		// A zero width or height, as for a frame that was never laid out, is replaced by 800x600
		// so the next start does not open a collapsed window.
		if (mainFrame.getWidth() != 0 && mainFrame.getHeight() != 0) {

			Application.GetApplicationStorage().setInt("Width", mainFrame.getWidth());
			Application.GetApplicationStorage().setInt("Height", mainFrame.getHeight());
		} 
		else
		//Set some default settings for the screen
		{ 
			Application.GetApplicationStorage().setInt("Width", 800);
			Application.GetApplicationStorage().setInt("Height", 600);
		}

		Application.GetApplicationStorage().setInt("Divider.Vertical", mainSplitPane.getDividerLocation());

		ApplicationBase2 storage = AbstractApplication.GetApplicationStorage();

		if(helpDialog != null && helpDialog.isVisible())
			helpDialog.saveSettings(storage);
        
		// Report divider positions and project prefs are saved only on request. The window
		// geometry above is saved on every call.
		if (savePrefs)
		{
			ReportInputPanelManager.getInstance(GetProject()).saveDividerPositions();
			
			project.SavePrefs();
		}
		
		// The progress tab is stopped before the layout and application prefs are written, so
		// those are saved last.
		ProgressReport.stopProgressTab();
		
		saveSelectedLayout();
		application.SavePrefs();
	}
	
	private void createStatusBar()
	{
		// Progress Bar
		progressBar = new JProgressBar();
		progressBar.setBorder(BorderFactory.createEmptyBorder());
		// The height is whatever the bar reports at this point, and only the width is fixed at
		// 197.
		double height = progressBar.getSize().getHeight();
		progressBar.setPreferredSize(new Dimension(197, (int) height));

		statusPanel = new JPanel();
		statusPanel.setLayout(new BorderLayout());
		statusPanel.add(logLabel, BorderLayout.CENTER);

		JPanel progressPanel = new JPanel(new BorderLayout());
		progressPanel.add(progressBar, BorderLayout.WEST);
		// The update availability check has to run before updateButton is added to the panel
		// below.
		checkUpdateAvailability();
		progressPanel.add(updateButton, BorderLayout.EAST);
		statusPanel.add(progressPanel, BorderLayout.EAST);

		progressBar.setVisible(false);
		Insets insets = getPaddingInsets();
		// The right border grows by the padding insets so the status content lines up with the
		// frame's padded edge.
		statusPanel.setBorder(BorderFactory.createEmptyBorder(1, 4, 2, 4 + insets.right));
		mainFrame.getContentPane().add(statusPanel, BorderLayout.SOUTH);
	}

	private void createMainSplitPane()
	{
		mainSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		mainFrame.getContentPane().add(mainSplitPane, BorderLayout.CENTER);

		// With no stored value the divider starts at 250. A stored value below 50 is treated as
		// collapsed and reset to 200, so the left pane stays usable.
		dividerLocation = Application.GetApplicationStorage().getInt("Divider.Vertical", 250);
		//ensure minimum dimension
		if (dividerLocation  < 50)
		    dividerLocation = 200;
		
		mainSplitPane.setDividerLocation(dividerLocation);
		mainSplitPane.updateUI();
		mainSplitPane.setOneTouchExpandable(true); 
	}


	void selectProject(String projectName)
	{
		comboBox.setSelectedItem(projectName);
	}

	/**
	 * Read the Project Names and update Project Combo
	 */
	void refreshProjects(ProjectResultSet resultSet, ProjectCategory category)
	{
		// A null result set leaves the combo untouched.
		if (resultSet == null)
			return;

		String selectedProject = project.getProjectName();

		ArrayList tmpProjectNames = new ArrayList();

		ProjectInformation projInfo;
		for (Iterator ip = resultSet.GetProjectsNames().iterator(); ip.hasNext();) {
			String projectName = ( String ) ip.next();
			// Projects the storage says cannot be accessed are never listed.
			if (!AbstractApplication.GetApplicationStorage().canAccessProject(projectName)) 
				continue;
			
			projInfo =  resultSet.GetProjectInfo((resultSet.GetProjectId(projectName))); 
			if(projInfo == null)
			{
				System.out.println("NULL PROJECT INFORMATION");
		
			}
			// A category whose id is -100 admits every accessible project. Any other category
			// admits only projects whose information is found and listed in that category.
			if (category.GetId() == -100 ||
			        (projInfo != null && category.GetProjects().contains(projInfo )))
			{
				tmpProjectNames.add(projectName);
			}
		}

		// The list is shared under projectNamesLock. When the new names match the current ones in
		// count and content, the method returns here and the combo is not rebuilt, so the current
		// selection is kept.
		synchronized (projectNamesLock) {
			if (projectNames.size() == tmpProjectNames.size() && projectNames.containsAll(tmpProjectNames))
				return;

			projectNames.clear();
			projectNames.addAll(tmpProjectNames);
			// Names are shown case-insensitively sorted, so "alpha" and "Beta" sort as a, b.
			Collections.sort(projectNames, String.CASE_INSENSITIVE_ORDER);
		}

		// The flag is false while the combo is refilled, so a popup closing during the refill does
		// not apply a project. It is set back to true at the end, which the popup listener needs
		// in order to act on later choices.
		ignoreProjectChanges = false;
		comboBox.removeAllItems();
		for (int projIndex = 0, maxIndex = projectNames.size(); projIndex < maxIndex; projIndex++) {
			comboBox.addItem(projectNames.get(projIndex));
		}
		// The visible row count is one less than the item count, for example 4 rows for 5
		// projects.
		setComboMaxRows(comboBox.getItemCount() - 1);
		// The project open before the refresh is reselected. If it is no longer in the list the
		// combo keeps no matching item.
		comboBox.setSelectedItem(selectedProject);
		ignoreProjectChanges = true;
	}

	/**
	 * Create the Project Panel
	 */
	private JPanel createProjectPanel()
	{
		// The panel is built only once, and later calls return the same instance.
		if (projectPanel != null)
			return projectPanel;
		projectPanel = new JPanel(new GridBagLayout());
		

		comboBox = new JComboBox();
		comboBox.setPreferredSize(new Dimension(200, 21));
		categorySelection = new ProjectCategoriesSelection();
		JMenuItem projectManager = new JMenuItem(new ManageProjectsAction());
		categorySelection.SetAdditionalAction(projectManager);
		comboBox.addPopupMenuListener(new PopupMenuListener()
		{
			public void popupMenuWillBecomeVisible(PopupMenuEvent e)
			{
				// Opening the popup arms the flag. Cancelling clears it, so closing after a cancel
				// neither applies nor rebuilds.
				ignoreProjectChanges = true;
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
			{
				if (!ignoreProjectChanges)
					return;

				// On Mac the key handler's remembered index is reset before the selection is
				// applied.
				if (OsDetector.isMac())
					keyHandler.resetSelectedIndex();

				applyProjectSelection();
				rebuildProjectItems();
			}

			public void popupMenuCanceled(PopupMenuEvent e)
			{
				ignoreProjectChanges = false;
			}
		});

		comboBox.getEditor().getEditorComponent().addFocusListener(new FocusListener(){

		    // When the editable field loses focus, any typed text that is not the open project's
		    // name is replaced by that name. Free text is therefore never left in the editor.
		    public void focusLost(FocusEvent e) {
		        JTextField editor = (JTextField) comboBox.getEditor().getEditorComponent();

		        String editorText = editor.getText();
		        if (project.getProjectName().equals(editorText) )
		            return;
		        
		        editor.setText(project.getProjectName());
		    }
		    
		    public void focusGained(FocusEvent e) {
		    }
		});
		
		comboBox.setEditable(true);
		comboBox.getEditor().getEditorComponent().addKeyListener(keyHandler);
		ProjectCategoriesResultSet resultSet = AbstractApplication.GetApplicationStorage().getProjectCategories();
		Set keys = resultSet.GetKeys();
		Vector categories = new Vector();
		
		// The all-categories entry is always first, ahead of the stored categories.
		categories.add(ProjectCategory.kAllCategory);
		for(Object key : keys)
		    categories.add((ProjectCategory)resultSet.GetValue(key));
		
		categorySelection.SetCategories(categories);
		categorySelection.SetCategorySelectionListener(new CategoryListener(){
		    public void categoryChanged(ProjectCategory category) {
		        refreshProjects(Application.GetStorage().getProjects((QueryContext) null), category);
		    }});
		
		// The combo starts out listing every accessible project.
		refreshProjects(Application.GetStorage().getProjects((QueryContext) null), ProjectCategory.kAllCategory);
		comboBox.setSelectedItem(project.getProjectName());
		
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.insets = new Insets(2, 2, 2, 2);
		JLabel label = new JLabel(LocalizedStrings.getString(resourceBundle, "prj.menu") + ":");
		projectPanel.add(label, gridBagConstraints);
		gridBagConstraints.gridx = 1;
		gridBagConstraints.insets = new Insets(2, 2, 2, 0);
		
		projectPanel.add(categorySelection, gridBagConstraints);
		gridBagConstraints.insets = new Insets(2, 0, 2, 2);
		gridBagConstraints.gridx = 2;
		projectPanel.add(comboBox, gridBagConstraints);
		projectPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

		return projectPanel;
	}

	public void SetUIFrameTitle(int percentage)
	{
		StringBuffer title = new StringBuffer(LocalizedStrings.getString(resourceBundle, "mf.title"));
		title.append(" ");
		title.append(Application.GetVersionWithPatch());
		title.append(" - ");
		title.append(AbstractApplication.GetUserProfile().GetUserName());
		
		if (AbstractApplication.IsRemoteDatabaseAccess())
		{
			title.append("@");
			title.append(AbstractApplication.GetApplicationServer());
		}
		
		String projectName = project.getProjectName();
		if (projectName != null)
		{
		    title.append(" - ");
			title.append(projectName);
			// A negative percentage leaves the update progress out of the title, while 0 shows
			// "(updated 0%)".
			if (percentage >= 0)
			{
			    title.append(" (" + LocalizedStrings.getString(resourceBundle, "updated") + " ");
				title.append(Integer.toString(percentage));
				title.append("%)");
			}
		}

		if (LicenseManager.isTrialActive()) {
			int daysLeft = LicenseManager.getDaysLeft();
			String trialTitle = LocalizedStrings.getString(resourceBundle, "trial.title");
			String trialMsg = null; 
			// Exactly one day uses the singular message, and every other count, including 0, uses
			// the plural one.
			if (daysLeft == 1)
				trialMsg = LocalizedStrings.format(resourceBundle, "trial.dayleft",Integer.toString(daysLeft));
			else 
				trialMsg = LocalizedStrings.format(resourceBundle, "trial.daysleft",Integer.toString(daysLeft));
			
			title.append(" - ");
			//append edition 
			int curEdition = LicenseRegistrationDialog.getEditionIndex();
			// Edition indexes 0, 1 and 2 add a name. Any other index adds nothing after the " - ".
			switch (curEdition) {
			case 0: {
				title.append(LocalizedStrings.getString(resourceBundle, "enterprise"));
			}
				break;
			
			case 1: {
				title.append(LocalizedStrings.getString(resourceBundle, "professional"));
			}
				break;
				
			case 2: {
				title.append(LocalizedStrings.getString(resourceBundle, "pref.pagesetup.standard"));
			}
				break;
				
			}
						
			title.append(" ");
			title.append(trialTitle);
				title.append(" (");
			title.append(trialMsg);
				title.append(")");
		}
		else
		{
			String licenseTitle = LocalizedStrings.getString(resourceBundle, "mf.license");
			title.append(" - ");
			title.append(licenseTitle);
			title.append(" ");
			title.append(LicenseManager.getLicenseText());
		}
		mainFrame.setTitle(title.toString());
	}

    private void createMenuBar()
	{
		menuBar = new JMenuBar();
		menuBar.add(createProjectMenu());
        addDataGathererMenu(menuBar);
		addScheduleMenu(menuBar);
		addReportsMenu(menuBar);
		addCustomReportsMenu(menuBar);
		addInfoMenu(menuBar);
		addTriggersMenu(menuBar);
		addReportFilterMenu(menuBar);
		
		createOptionsMenu(menuBar);
		createToolsMenu(menuBar);
		addHelpMenu(menuBar);
		

		mainFrame.setJMenuBar(menuBar);
	}

    private void addInfoMenu(JMenuBar menuBar) {
	    menuBar.add(createBookmarksMenu());
    }
    
    @Override
    public void SelectBookmarkReport(AbstractSettingsPanel bookmarkReport)
    {
    	AddReportToUI(bookmarkReport);
    }
    
	// 8 is the help tab, 7 the submitters, 9 the progress report
	@Override
	public void SelectBookmarkForHelpSubmitterOrProgress(int bookmark, Hashtable reports)
    {
    	// Bookmark ids map to tabs as follows: 8 is help, 7 submitters, 9 progress. Other ids do
    	// nothing here and get a transparent icon below.
    	if (bookmark == 8)
    	{
    		ShowHelpTab();
    	}
    	else if (bookmark == 7)
    	{
    		showSubmitters();
    	}
    	else if (bookmark == 9)
    	{
    		// The progress report is shown first and then gets the bookmark's settings table.
    		GetProject().ShowProgress();
    		ProgressReport p = ProgressReport.getInstance(GetProject());
    		p.setSettingsTable(reports);
    	}
    }

    @Override
    public ImageIcon GetIconsForHelpSubmitterOrProgress(int bookmark)
    {
    	if (bookmark == 8)
    		return ResourceIcons.iconHelp16;
    	else if (bookmark == 7)
    		return getSubmissionIcon();
    	else if (bookmark == 9)
    		return ResourceIcons.iconPlay16;
    	else 
    		return ResourceIcons.iconTransparent;
    }
	
	private void createLayoutMenu(JMenu menu) {
	    layoutMenu = new JMenu(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "menu.layout"));
	    applyMenuMargin(layoutMenu);
	    layoutMenu.setIcon(transparentIcon);
	    menu.add(layoutMenu);
	    
	    refreshLayoutMenu();
	}

	private void refreshLayoutMenu() {
		layoutMenu.removeAll();
		JMenuItem layoutManagerItem = new JMenuItem(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "layout.manager"));
		layoutManagerItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Vector layouts = AbstractApplication.GetApplicationStorage().getLayouts();
				new LayoutManager(layouts, UserInterface.this.GetProject().getReports());
				refreshLayoutMenu();
			}			
		});
		layoutMenu.add(layoutManagerItem);
		layoutMenu.addSeparator();
		ReportLayout foundLayout = null;
		// This local variable shadows the field. this.currentLayout is the active layout, and
		// currentLayout is the loop entry.
		ReportLayout currentLayout = null;
		Vector layouts = AbstractApplication.GetApplicationStorage().getLayouts();
		
		Vector tmp = new Vector();
		// DEFAULT is always the first menu entry, ahead of the stored layouts.
		tmp.add(ReportLayout.DEFAULT);
		tmp.addAll(layouts);
		for (int i = 0; i < tmp.size(); i++) {
			currentLayout = (ReportLayout)tmp.get(i);
			if (this.currentLayout != null && this.currentLayout.getName().equals(currentLayout.getName())) {
				// When the stored layout with the active name now holds a different set of report
				// ids, for example after editing it in the layout manager, it is reapplied below.
				// DEFAULT is never reapplied this way.
				if (this.currentLayout != ReportLayout.DEFAULT && currentLayout != ReportLayout.DEFAULT)  
				{
					if (!(currentLayout.getReportIds().containsAll(this.currentLayout.getReportIds()) &&
						this.currentLayout.getReportIds().containsAll(currentLayout.getReportIds())))
							foundLayout = currentLayout;
				}
			}
			JCheckBoxMenuItem currentLayoutItem = new JCheckBoxMenuItem(currentLayout.getName());
			currentLayoutItem.addActionListener(createLayoutAction(currentLayout));
			
			if (this.currentLayout != null && currentLayout.getName().equals(this.currentLayout.getName())) {
				currentLayoutItem.setSelected(true);
			}
			else 
				currentLayoutItem.setSelected(false);
			
			layoutMenu.add(currentLayoutItem);
		}
		
		// applyLayout calls this method again. By then the active layout matches the stored one,
		// so no further switch happens.
		if (foundLayout != null){
			switchLayout(foundLayout);
		}
	}

	private Action createLayoutAction(final ReportLayout layout) {
		return new ChangeLayoutAction(layout);
	}
	
	/**
	 * Applies the layout on the event dispatch thread
	 */
	private void switchLayout(final ReportLayout newLayout) {
		// Tab changes must run on the event dispatch thread. Calls from other threads are queued
		// there.
		if (EventQueue.isDispatchThread())
			applyLayout(newLayout);
		else
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {	applyLayout(newLayout); }
			});
	}

	/**
	 * Rebuilds the report tabs so that only the reports of the layout are shown
	 */
	private void applyLayout(final ReportLayout layout) {
		currentLayout = layout;
		// ignoreTabChanges stays true while tabs are removed and re-added, until the rebuild below
		// is done.
		ignoreTabChanges = true;
		
		Vector reports = GetProject().getReports();
		if (helpReport != null)
			removeTab(helpReport);
		if (submittersPanel != null)
			removeTab(submittersPanel);
		
		removeTab(ProgressReport.getInstance((Project)project));
		// The selected report's title is captured before its tab is removed, so it can be
		// reselected afterwards.
		String newActiveReportTabTitle = null;
		for (int i = 0; i < reports.size(); i++) 
		{
			AbstractSettingsPanel report = (AbstractSettingsPanel)reports.get(i);
			if (report.isSelected())
			{
				newActiveReportTabTitle = report.getTabTitle();
				break;
			}
		}
		int newTabIndexToSelect = -1;
		for (int i = 0; i < reports.size(); i++) 
		{
			AbstractSettingsPanel report = (AbstractSettingsPanel)reports.get(i);
			// Every report tab is removed, and only reports whose order is in the layout are added
			// back.
			removeTab(report);
			if (currentLayout.containsReport(report.getOrder())) 
				AddReportToUI(report);
		}
		
		ignoreTabChanges = false;
		
		if (newActiveReportTabTitle != null)
		{
			for (int i = 0; i < tabbedPane.getTabCount(); i++) 
			{
				// Titles are matched by prefix, because a tab title may carry extra text after the
				// report title.
				if (tabbedPane.getTitleAt(i).startsWith(newActiveReportTabTitle)) 
				{
					newTabIndexToSelect = i;
					break;
				} 
			}
		}
		
		// When no earlier tab can be found, the listener is fired directly so the UI still reacts
		// to the new set of tabs.
		if (tabChangeListener != null) {
			if (newTabIndexToSelect == -1)
				tabChangeListener.stateChanged(new ChangeEvent(tabbedPane));
			else
				tabbedPane.setSelectedIndex(newTabIndexToSelect);
		}
		else if (newTabIndexToSelect != -1)
			tabbedPane.setSelectedIndex(newTabIndexToSelect);
		
		int selectedTabIndex = tabbedPane.getSelectedIndex();
		if (selectedTabIndex != -1)
			SetLeftComponent(((AbstractSettingsPanel)reportTabs.get(selectedTabIndex)).getMainPanel());
		refreshLayoutMenu();
	}
	
	private void addReportFilterMenu(JMenuBar menuBar) {
	    JMenu menu = new JMenu(LocalizedStrings.getString(resourceBundle, "report.filter")); 
		menu.setMnemonic(KeyEvent.VK_F);
		
		menu.addMenuListener(new MenuListener() {
            public void menuCanceled(MenuEvent e) {}

            public void menuSelected(MenuEvent e) {
                // The filter menu is filled each time it opens, so its items follow the current
                // state.
                fillFilterMenu((JMenu)e.getSource()); 
            }

            public void menuDeselected(MenuEvent e) {}
		});
		menuBar.add(menu);	
	}
}
