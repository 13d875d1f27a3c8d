package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.GroupThread;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.LicenseManager;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.ui.adwordspreviewtool.AdwordsPreviewToolSettingsManager;
import com.evdevel.db.ProjectListItem;
import com.evdevel.db.TaskProgress;
import com.evdevel.db.TaskStatus;
import com.evdevel.project.AbstractProject;
import com.evdevel.projectimportexport.XMLExport;
import com.evdevel.projectimportexport.XMLImport;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.ui.AbstractListItem;
import com.evdevel.ui.AbstractMultipleReportTemplatesDialog;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.ui.layout.ReportLayout;
import com.evdevel.ui.proxies.ProxyManager;
import com.evdevel.ui.util.ResourceIcons;
import com.evdevel.ui.wizard.WizardPage;
import com.evdevel.ui.wizard.report.ReportTemplateStepByStepWizard;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.IMacOSXHandlersImpl;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;
import com.evdevel.util.PatchUpdater;
import java.awt.Cursor;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.net.URL;
import java.util.Collection;
import java.util.ResourceBundle;
import java.util.Vector;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class UserInterface extends AbstractUserInterface implements IMacOSXHandlersImpl, IContextHelpListener{

	private static final ResourceBundle resourceBundle;
	
	private ReportLayout currentLayout;
	
	private AbstractListItem viewWebsiteRankings;
	private AbstractListItem viewWebsiteRankingEvolution;
	private AbstractListItem viewWebsiteRankingOverview;
	private AbstractListItem viewWebsiteVisibility;
	private AbstractListItem addWebsite;
	private AbstractListItem keywordRankingsAction;
	private AbstractListItem keywordEvolutionAction;
	private AbstractListItem keywordOverviewAction;
	private AbstractListItem addKeyword;
	private AbstractListItem importGoogleKeywordsAction;
	private AbstractListItem searchEngineRankingsAction;
	private AbstractListItem searchEngineEvolutionAction;
	private AbstractListItem searchEngineOverviewAction;
	private AbstractListItem submitToSearchEngines;
	private AbstractListItem addSearchEngine;
	private AbstractListItem updateProject;
	private AbstractListItem updateMultiProject;


	private AbstractListItem manageProjectsAction;
	private AbstractListItem importFromWPG;

	private AbstractListItem filters;           
	private AbstractListItem generateMultiReports;
	private AbstractListItem projectSettings;
    private AbstractListItem newReport;
    private AbstractListItem createSchedulerAction;

    private AbstractListItem help;
    
    
	public static ImageIcon GetImageIcon(String imageUri)
	{
        // The image is loaded through the system class loader; a missing resource gives a null
        // URL, which the ImageIcon constructor does not accept.
        URL url = ClassLoader.getSystemResource(imageUri);
        ImageIcon icon = new ImageIcon(url);
        return icon;
	}
	
	public AbstractListItem GetAddKeyword()
	{
		// Every getter calls initActions first, so the items exist before they are returned to a
		// caller.
		initActions();
	    return addKeyword;
	}
	
	public AbstractListItem GetAddSearchEngine()
	{
		initActions();
	    return addSearchEngine;
	}
	
	public AbstractListItem GetAddWebsite()
	{
		initActions();
	    return addWebsite;
	}
	
	public AbstractListItem GetFilters()
	{
		initActions();
	    return filters;
	}
	
	public AbstractListItem GetGenerateMultiReports()
	{
		initActions();
	    return generateMultiReports;
	}
	
	public AbstractListItem GetHelp()
	{
		initActions();
	    return help;
	}
	
	public AbstractListItem GetImportFromWPG()
	{
		initActions();
	    return importFromWPG;
	}
	
	public AbstractListItem GetImportKeywordsFromGoogle()
	{
		initActions();
	    return importGoogleKeywordsAction;
	}
	
	public AbstractListItem GetNewReport()
	{
		initActions();
	    return newReport;
	}
	
	public AbstractListItem GetNewScheduler()
	{
		initActions();
	    return createSchedulerAction;
	}
	
	public AbstractListItem GetProjectManager()
	{
		initActions();
	    return manageProjectsAction;
	}
	
	public AbstractListItem GetProjectSettings()
	{
		initActions();
	    return projectSettings;
	}
	
	public AbstractListItem GetSubmitToSearchEngines()
	{
		initActions();
	    return submitToSearchEngines;
	}
	
	public AbstractListItem GetUpdateMultiProject()
	{
		initActions();
	    return updateMultiProject;
	}
	
	public AbstractListItem GetUpdateProject()
	{
		initActions();
	    return updateProject;
	}
	
	public AbstractListItem GetViewKeywordEvolution()
	{
		initActions();
	    return keywordEvolutionAction;
	}
	
	public AbstractListItem GetViewKeywordOverview()
	{
		initActions();
	    return keywordOverviewAction;
	}
	
	public AbstractListItem GetViewKeywordRank()
	{
		initActions();
	    return keywordRankingsAction;
	}
	
	public AbstractListItem GetViewSearchEngineEvolution()
	{
		initActions();
	    return searchEngineEvolutionAction;
	}
	
	public AbstractListItem GetViewSearchEngineOverview()
	{
		initActions();
	    return searchEngineOverviewAction;
	}
	
	public AbstractListItem GetViewSearchEngineRank()
	{
		initActions();
	    return searchEngineRankingsAction;
	}
	
	public AbstractListItem GetViewWebsiteRankingEvolution()
	{
		initActions();
	    return viewWebsiteRankingEvolution;
	}
	
	public AbstractListItem GetViewWebsiteRankingOverview()
	{
		initActions();
	    return viewWebsiteRankingOverview;
	}
	
	public AbstractListItem GetViewWebsiteRankings()
	{
		initActions();
	    return viewWebsiteRankings;
	}
	
	public AbstractListItem GetViewWebsiteVisibiliy()
	{
		initActions();
	    return viewWebsiteVisibility;
	}
	
  
    @Override
    protected void createUpdateButton() {
		updateButton = new JButton();		
		updateButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		updateButton.setMargin(new Insets(1, 1, 1, 1));
		updateButton.setContentAreaFilled(false);
		updateButton.setBorder(BorderFactory.createEmptyBorder());
		updateButton.setFocusable(false);	
		updateButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                // The patch is applied only when updateState is nonzero; checkUpdateAvailability
                // sets it to 0 when no patch file path is stored in the preferences and to 1
                // otherwise, and SetUpdateAvailableUI sets it to 1.
                if(updateState != 0)
                    PatchUpdater.applyPatch(AbstractApplication.getPreferences().get(AbstractApplication.GetPatchFileReg(""), null) , "", null, true);
            }
        });
	}	

    private JButton pauseResumeButton;
    private Action stopGatherAction;

	private JMenuItem resumeMenuItem;
	private JComboBox comboBox;
	
	
	class ImportProjectFromXMLAction extends AbstractAction{

		public ImportProjectFromXMLAction() {
			putValue(Action.NAME, GetSimpleResource("project.xml.import"));
			putValue(Action.SHORT_DESCRIPTION, GetSimpleResource("project.xml.import"));			
			putValue(Action.SMALL_ICON, transparentIcon);
		}
		
		public void actionPerformed(ActionEvent e) {			
			if(!LicenseManager.hasXmlProjectTransfer())
			{
				DisplayFeatureNotAvailableMessage();
				return;
			}

			// All three rights 3, 4 and 5 must be held; lacking any one shows the no-rights
			// warning and imports nothing. The license check runs first, so an unlicensed user
			// sees the feature message rather than the rights warning.
			if (!(AbstractApplication.HasRight(5) && AbstractApplication.HasRight(4) && AbstractApplication.HasRight(3))) {
			    showNoRightsWarning();
			    return;
			}

			new XMLImport(GetProject(), getMainFrame()).importFiles();
		}
		
	};

    class ExportProjectToXMLAction extends AbstractAction{

		public ExportProjectToXMLAction() {
			putValue(Action.NAME, GetSimpleResource("project.xml.export"));
			putValue(Action.SHORT_DESCRIPTION, GetSimpleResource("project.xml.export"));			
			putValue(Action.SMALL_ICON, transparentIcon);
		}
		
		public void actionPerformed(ActionEvent e) {			
			if(!LicenseManager.hasXmlProjectTransfer())
			{
				DisplayFeatureNotAvailableMessage();
				return;
			}

			new XMLExport(GetProject(), getMainFrame()).exportProject();
		}
		
	};

	
	class FlagHolder {
		private boolean flag;
	}

    public void LoadLastLayout() {

        String layoutName = AbstractApplication.GetApplicationStorage()
                .getString("LastSelectedLayout",ReportLayout.DEFAULT.getName());

        // The default layout needs no switch, so nothing is looked up; an unknown stored name also
        // leaves the current layout unchanged.
        if (layoutName.equals(ReportLayout.DEFAULT.getName()))
            return;

        Vector<ReportLayout> layouts = AbstractApplication.GetApplicationStorage().getLayouts();
        ReportLayout layout = null;

        for (int i = 0;i < layouts.size();i++)
        {
            ReportLayout tLayout = layouts.get(i);

            if (tLayout.getName().equals(layoutName)) {
                layout = tLayout;
                break;
            }
        }

        if (layout != null)
            switchLayout(layout);
    }

	private void saveSelectedLayout() {
		// Nothing is stored until a layout has been chosen, so the previously saved name is kept.
		if (currentLayout == null)
			return;
		
		AbstractApplication.GetApplicationStorage().setString("LastSelectedLayout",currentLayout.getName());
	}

    @Override
    protected boolean isLoginRequired() {
        // Login is asked for only when the license lacks the advanced features.
        return !LicenseManager.hasAdvancedFeatures();
    }

    class AssistantAction extends AbstractAction
    {
        public AssistantAction()
        {
            putValue(Action.NAME, GetSimpleResource("assistant"));
            putValue(Action.SHORT_DESCRIPTION, GetSimpleResource("assistant"));
            putValue(Action.SMALL_ICON, UserInterface.GetImageIcon("com/evdevel/ui/images/assistant.png"));
            putValue("TINY_ICON", UserInterface.GetImageIcon("com/evdevel/ui/images/assistant16.png"));
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F1,0));
        }

        public void actionPerformed(ActionEvent e) {
            ShowAssistant();
        }
    }

	public void ShowErrorReport()
	{
		new ErrorReportingDialog(GetProject()).getAction().actionPerformed(null);
	}

    public static void ShowErrorReport(Project project, boolean isOnUpdate)
    {
        new ErrorReportingDialog(project, isOnUpdate).getAction().actionPerformed(null);
    }

	public void ShowTrialDialog() {
		new ChangeTrialType(true).actionPerformed(null);
	}


    public void ShowProxyManager() {
		new ProxyManager(AbstractApplication.GetApplicationStorage().getProxies()). Show();
	}

	@Override
	public AbstractAction[] GetLogEvents(TaskStatus taskStatus)
	{
		AbstractAction[] actions = null;
		// A ProjectListItem gets only the multi-update log, keyed by its start time in the second
		// argument. A TaskProgress whose multi-update start time is -1 ran on its own and gets
		// only the project log. Any other status is cast to TaskProgress and gets both logs, so a
		// status that is neither type would fail the cast.
		if (taskStatus instanceof ProjectListItem)
		{
			actions = new AbstractAction[1];
			// -1 in a ViewLogAction argument marks the time that does not apply to this log.
			actions[0] = new ViewLogAction(-1L,taskStatus.getStartTime(),LocalizedStrings.getString(AbstractApplication.getResources(), "multi.update.log"));
		}
		else if (taskStatus instanceof TaskProgress && ((TaskProgress)taskStatus).getMultiUpdateStartTime() == -1L)
		{
			actions = new AbstractAction[1];
			actions[0] = new ViewLogAction(taskStatus.getStartTime(),-1L,LocalizedStrings.getString(AbstractApplication.getResources(), "prj.update.log"));
		}
		else
		{
			actions = new AbstractAction[2];
			actions[0] = new ViewLogAction(taskStatus.getStartTime(),-1L,LocalizedStrings.getString(AbstractApplication.getResources(), "prj.update.log"));
			actions[1] = new ViewLogAction(-1L,((TaskProgress)taskStatus).getMultiUpdateStartTime(),LocalizedStrings.getString(AbstractApplication.getResources(), "multi.update.log"));
		}		
		return actions;
	}

	@Override
	public void SetUpdateAvailableUI( String newVersion, boolean debug)
	{
		// The state is set on the calling thread, but the button is refreshed through invokeLater
		// so the Swing component is touched only on the event dispatch thread.
		updateState = 1;		
		Runnable r = new Runnable() {
			public void run() 
			{
				updateUpdateButton();
			}
		};
		SwingUtilities.invokeLater(r);
	}
	
	private void checkUpdateAvailability() 
	{
        if (AbstractApplication.getPreferences().get(AbstractApplication.GetPatchFileReg(""), null) == null) 
            updateState = 0;
        else
            updateState = 1;

        // The button is created lazily here, so updateUpdateButton always has a button to work on
        // even if this runs before the toolbar is built.
        if (updateButton == null)
            this.createUpdateButton();

        updateUpdateButton();
	}

    private void updateResumeControls(boolean isResume) {
        if (isResume) {
            pauseResumeButton.setIcon(ResourceIcons.iconResume);
            resumeMenuItem.setIcon(ResourceIcons.iconResume16);
            pauseResumeButton.setToolTipText(LocalizedStrings.getString(Application.getResources(), "resume.update"));
            resumeMenuItem.setToolTipText(LocalizedStrings.getString(Application.getResources(), "resume.update"));
            resumeMenuItem.setText(LocalizedStrings.getString(Application.getResources(), "resume"));
        }
        else {
            pauseResumeButton.setIcon(ResourceIcons.iconPause);
            resumeMenuItem.setIcon(ResourceIcons.iconPause16);
            pauseResumeButton.setToolTipText((String) stopGatherAction.getValue(Action.SHORT_DESCRIPTION));
            resumeMenuItem.setToolTipText((String) stopGatherAction.getValue(Action.SHORT_DESCRIPTION));
            resumeMenuItem.setText((String)stopGatherAction.getValue(Action.NAME));
        }
    }

	public static void InstallPatch() 
    {
        PatchUpdater.applyPatch(AbstractApplication.getPreferences().get(AbstractApplication.GetPatchFileReg(""), null) , "", null, true);
	}
	
	@Override
	protected boolean confirmHeaderFooterChange()
	{
		if(!LicenseManager.hasProfessionalFeatures())
		{
			DisplayFeatureNotAvailableMessage();
		}		
		// The license is asked a second time, so the result and the message shown above agree only
		// as long as the license does not change between the two calls.
		return LicenseManager.hasProfessionalFeatures();
	}


	@Override
	protected void showEnterpriseEvaluation() {
		Application.GetInstance().ShowEvaluationDialog(this);
	}

	static class OpenLocalSettings extends AbstractAction
	{
		public OpenLocalSettings()
		{
			super();
			putValue(NAME, LocalizedStrings.getString(resourceBundle, "local.settings.manager") + "...");
			putValue(Action.SMALL_ICON, transparentIcon);
			putValue("TINY_ICON", transparentIcon);
		}

		public void actionPerformed(ActionEvent e) {
			// The local settings dialog needs professional features; otherwise the
			// feature-not-available message is shown instead.
			if(LicenseManager.hasProfessionalFeatures())
				new LocalSettingsManager((Project) UserInterface.instance.getCurrentProject()).setVisible(true);
			else
			{
				DisplayFeatureNotAvailableMessage();
			}
		}

	}

	static class OpenAdwordsPreviewToolSettings extends AbstractAction
	{
		public OpenAdwordsPreviewToolSettings()
		{
			super();
			putValue(NAME, LocalizedStrings.getString(resourceBundle, "adwords.settings.manager") + "...");
			putValue(Action.SMALL_ICON, transparentIcon);
			putValue("TINY_ICON", transparentIcon);
		}

		public void actionPerformed(ActionEvent e) {
			// The AdWords preview settings dialog needs advanced features, not professional ones.
			if(LicenseManager.hasAdvancedFeatures())
				new AdwordsPreviewToolSettingsManager((Project) UserInterface.instance.getCurrentProject()).setVisible(true);
			else
			{
				DisplayFeatureNotAvailableMessage();
			}

		}
	}	

    class ReportTemplatesDialog extends AbstractMultipleReportTemplatesDialog {

        public ReportTemplatesDialog(Collection c, AbstractProject prj) {
            super(c, prj);
        }

        @Override
        protected AbstractReportTemplate generateReport(ReportUITemplate template, int type)
        {
            Boolean preview = null;

            // 2 = preview, 1 = generate
            if (type == 2)
                preview = true;
            else
                if (type == 1)
                    preview = false;

            return GenerateUIReport(template, -1, preview, false, true, false);
        }

        @Override
        protected boolean validateSelection()
        {
            // A running update blocks the selection without any message here.
            if (project.checkUpdateRunning())
                return false;

            if (!project.HasValidInputs())
            {
                String message = LocalizedStrings.getString(resourceBundle, "report.empty.warning.text");
                String title = LocalizedStrings.getString(resourceBundle, "warning");
                JOptionPane.showMessageDialog(getMainFrame(), message, title, JOptionPane.WARNING_MESSAGE);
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
		    JButton clickedButton = (JButton)e.getSource();

		    // Clicks on any button other than secondButton are ignored, so the listener may be
		    // shared by both buttons.
		    if (clickedButton != secondButton)
                return;

            // Borders are turned off while the menu is open; PopupBorderListener turns them back
            // on when the menu closes or is cancelled.
            setBorder(anchorButton, false);
            setBorder(secondButton, false);

            // The menu opens just below anchorButton: its y plus its height, for example 4 + 24 =
            // 28 pixels.
            popupMenu.show(anchorButton, 0, anchorButton.getY() + (int)anchorButton.getSize().getHeight());
		}
	}

	class PopupBorderListener implements PopupMenuListener 
	{	
		JButton firstButton;
		JButton secondButton;
		PopupBorderListener(JButton firstButton, JButton secondButton)
		{
			this.firstButton = firstButton;
			this.secondButton = secondButton;
		}
		
		public void popupMenuCanceled(PopupMenuEvent e)
		{
			setBorder(firstButton, true);
			setBorder(secondButton, true);
		}
		public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
		{
			setBorder(firstButton, true);
			setBorder(secondButton, true);
		}
		public void popupMenuWillBecomeVisible(PopupMenuEvent e)
		{
			
		}
	}	
	
	
	static class ReportTemplateWizard extends ReportTemplateStepByStepWizard
	{
	    public ReportTemplateWizard(WizardPage[] steps, String title,
						    int width, int height, JFrame parent, String helpTopic,
						    HelpDialog helpDialog, boolean showStepsTree, boolean noTemplate)
		{
			// false is always passed to the super constructor; the real noTemplate value is stored
			// only after it returns, so anything the super constructor does sees the field before
			// it is set.
			super(steps, title, width, height, parent, helpTopic, helpDialog, showStepsTree, false);
			this.noTemplate = noTemplate;
        }

        @Override
        protected void updateNextButtonText() {

            // With a template the Next button is disabled on the last step; without one it stays
            // enabled and its text becomes Finish there.
            if (noTemplate == false)
            {
                if (currentIndex == currentStep.getSteps().length - 1)
                    nextButton.setEnabled(false);
                else
                    nextButton.setEnabled(true);
            }
            else
            {
                if (currentIndex == currentStep.getSteps().length - 1)
                    nextButton.setText(LocalizedStrings.getString(AbstractApplication.getResources(), "finish"));
                else
                    nextButton.setText(LocalizedStrings.getString(AbstractApplication.getResources(), "button.next"));
            }

            if (previewButton != null) {

                // Preview becomes available only from the second step on (index 1).
                if (currentIndex >= 1)
                    previewButton.setEnabled(true);
                else
                    previewButton.setEnabled(false);
            }
        }
	}

	
	class DelayedTask extends GroupThread {

		/**
		 * The flag is not volatile, so a cancel from another thread is not guaranteed to be seen
		 * after the sleep.
		 */
		boolean cancelled = false;

		public void cancel() {			
			cancelled = true;
		}

		public DelayedTask() {	
		}

		@Override
		public void run()
		{
			try {
				// The one-second wait debounces typing: each key restarts the task, and only a
				// task that was not cancelled within that second applies the filter. An interrupt
				// only ends the wait early; the cancelled flag still decides.
				Thread.sleep(1000L);
			}
			catch (InterruptedException ex)	{	}

			if (cancelled)
				return;	

			applyProjectFilter();
		}
	}	
	
	
	class KeyNavigationAdapter extends KeyAdapter {
		private int selectedIndex;
		
		public KeyNavigationAdapter() {
			// selectedIndex starts at -1 only on the Mac; elsewhere it stays 0 until
			// resetSelectedIndex is called.
			if (OsDetector.isMac())
				resetSelectedIndex();
		}
		
		public void resetSelectedIndex() {
			 selectedIndex = -1;
		}
		
		// on Mac the Up and Down keys move the selection here
		@Override
		public void keyPressed(KeyEvent e)
		{
			// Action keys and shortcuts using Alt, Ctrl or Meta never restart the filter.
			if (e.isActionKey() || e.isAltDown() || e.isControlDown() || e.isMetaDown())
				return;
			
			int keyCode = e.getKeyCode();

			if (keyCode == KeyEvent.VK_ENTER)
				return;
			
			// Escape restores the project combo instead of filtering.
			if (keyCode == KeyEvent.VK_ESCAPE) {
				resetProjectCombo();
				return;
			}
			
			// Up and Down never trigger the filter; on other platforms the combo box handles them
			// itself.
			if (keyCode == KeyEvent.VK_UP) {				
				if (OsDetector.isMac())
					selectPreviousItem();
				return;
			}
				
			if (keyCode == KeyEvent.VK_DOWN) {				
				if (OsDetector.isMac())
					selectNextItem();
				return;
			}
			
			if (KeyIsIgnored(keyCode))
				return;


			restartFilterTask();			
		}
		
		// on Mac the item reached with Up and Down is selected in the combo box here
		@Override
		public void keyReleased(KeyEvent e)
		{
			int keyCode = e.getKeyCode();
			
			if (keyCode == KeyEvent.VK_UP) {
				if (OsDetector.isMac()) {
					// The stored index may differ from the combo's own selection; -1 means none is
					// stored yet and the combo's current selection is used.
					int selIndex = getStoredIndex();					
					String item = (String)comboBox.getItemAt(selIndex);
					comboBox.setSelectedItem(item);
				}
				return;
			}
				
			if (keyCode == KeyEvent.VK_DOWN) {
				if (OsDetector.isMac()) {
					int selIndex = getStoredIndex();					
					String item = (String)comboBox.getItemAt(selIndex);
					comboBox.setSelectedItem(item);
				}
				return;
			}
		}
		
		private int getStoredIndex() {
			if (selectedIndex == -1)
				selectedIndex = comboBox.getSelectedIndex();
				
			return selectedIndex;
		}
		
		private int selectNextItem() {
			selectedIndex = getStoredIndex();
			
			// An index already past the end is pulled back by one; it moves only while the popup
			// is open and never goes beyond size - 1. With 5 items the index stops at 4.
			if (selectedIndex >= comboBox.getModel().getSize())
				selectedIndex--;
			else {				
				if (comboBox.isPopupVisible()) {
					selectedIndex++;

					if (selectedIndex >= comboBox.getModel().getSize()) {
						selectedIndex--;
					}
				}					
			}
			
			return selectedIndex;
		}
		
		private int selectPreviousItem() {
			selectedIndex = getStoredIndex();					

			// Index 0 is the lower bound, and moving up happens only while the popup is open.
			if (selectedIndex == 0)
				return selectedIndex;
			
			if (comboBox.isPopupVisible()) {
				selectedIndex--;
				if (selectedIndex == 0)
					return selectedIndex;
			}
			
			return selectedIndex;
		}
	}

	class QuickReportsAction extends AbstractAction
	{
		public QuickReportsAction() {
			URL url = ClassLoader.getSystemResource("com/evdevel/ui/images/quickreport24.png");
			putValue(SMALL_ICON, new ImageIcon(url));
			putValue(Action.NAME, LocalizedStrings.getString(resourceBundle, "quick.report"));
			putValue(Action.SHORT_DESCRIPTION, LocalizedStrings.getString(resourceBundle, "quick.report"));
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_Q);
		}
		
		public void actionPerformed(ActionEvent e) {
			if(!LicenseManager.hasProfessionalFeatures())
			{
				DisplayFeatureNotAvailableMessage();
				return;
			}
			ShowQuickReportDialog();
		}
	};
	
	public static void DisplayMaximumKeywordsInFree(Window window)
	{
		// The free edition allows 5 keywords; the number is passed into the localized message
		// text.
		DisplayFeatureNotAvailableMessage(window, LocalizedStrings.format(resourceBundle, "free.keywords.limit", Integer.valueOf(5)));
	}

	public static void DisplayMaximumSearchEginesInFree() {
		DisplayMaximumSearchEginesInFree(null);
	};
	
	public static void DisplayMaximumSearchEginesInFree(Window window)
	{
		// The free edition allows 3 search engines.
		DisplayFeatureNotAvailableMessage(window, LocalizedStrings.format(resourceBundle, "free.searchengines.limit", Integer.valueOf(3)));
	}

	public static void DisplayMaximumWebsitesInFree()
	{
		DisplayMaximumWebsitesInFree(null);
	}

	public static void DisplayMaximumWebsitesInFree(Window window)
	{
		// The free edition allows 5 websites.
		DisplayFeatureNotAvailableMessage(window, LocalizedStrings.format(resourceBundle, "free.websites.limit", Integer.valueOf(5)));
	}

}
