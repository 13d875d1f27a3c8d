/*
 * Builds and drives the main application window: it restores and saves window geometry, lays out
 * the split pane and status bar, and opens the preferences, help and scheduler views. It also
 * manages an editable project combo box. The combo keeps a sorted master list of project names
 * (pendingReports) for the selected category. Each restart of the one-second DelayedRefreshTask
 * filters that list in the background and hands the matches to the event thread, which rebuilds
 * the popup. Losing focus restores the full list, the current project name and the combo's saved
 * size. Switching project and quitting first check for a running update or analysis, and may defer
 * or cancel the action through UpdateRunningDialog.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.BackgroundTask;
import com.evdevel.awebrank.AdvancedWebRanking;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.FeatureFlags;
import com.evdevel.awebrank.prefs.ApplicationOption;
import com.evdevel.awebrank.prefs.AwrPreferencesDialog;
import com.evdevel.awebrank.prefs.EmailOption;
import com.evdevel.awebrank.prefs.ProjectOption;
import com.evdevel.awebrank.prefs.ProxyOption;
import com.evdevel.awebrank.prefs.ReportColors;
import com.evdevel.awebrank.prefs.ScheduleOption;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.ui.reports.help.HelpReport;
import com.evdevel.awebrank.ui.reports.inputpanels.ProjectPanelSwapper;
import com.evdevel.awebrank.ui.reports.progress.ProgressReport;
import com.evdevel.data.ProjectCategory;
import com.evdevel.db.ProgressFilter;
import com.evdevel.keywordanalyzer.KeywordAnalysisOption;
import com.evdevel.keywordanalyzer.KeywordAnalyzerReport;
import com.evdevel.project.ProjectInformation;
import com.evdevel.resultset.ProjectCategoriesResultSet;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.scheduler.ScheduledTask;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.MiscOption;
import com.evdevel.ui.SchedulerDialog;
import com.evdevel.ui.UpdateRunningDialog;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.ui.layout.LayoutItem;
import com.evdevel.util.DisplayUtil;
import com.evdevel.util.IMacOSXHandlersImpl;
import com.evdevel.util.LogWindowHandler;
import com.evdevel.util.Messages;
import com.evdevel.util.ProjectComboEdit;
import com.evdevel.util.prefs.PreferencesDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

import javax.help.BadIDException;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

public class UserInterface extends AbstractUserInterface
    implements IMacOSXHandlersImpl, IContextHelpListener
{
    private static final ResourceBundle resourceBundle = Application.GetResourceBundle();
    private static final JLabel emptyLabel;
    private static PreferencesDialog prefsDialog;
    private static int instanceCount = 0;
    private static Application application;
    /**
     * Replaced on every restartFilterTask call, so at most the newest instance is left
     * uncancelled.
     */
    private DelayedRefreshTask delayedRefreshTask = new DelayedRefreshTask();
    private LayoutItem layout;
    /**
     * Master list of project names for the selected category, sorted case-insensitively by
     * populateProjects; the combo items are either a copy of it or a filtered subset built by
     * matchProjects.
     */
    private ArrayList pendingReports = new ArrayList<>();
    private JProgressBar progressBar;
    private JComboBox projectCombo;
    private ComboKeyListener comboKeyListener = new ComboKeyListener();
    /**
     * True until the popup is first shown after the combo lost focus; showComboPopup uses it to
     * save the combo size only once per editing session.
     */
    private boolean comboInactive = true;
    /**
     * Preferred size saved before the combo is pinned to its current size; focusLost restores it
     * and sets it back to null.
     */
    private Dimension savedComboSize;
    /**
     * Held false while the combo's items are removed and re-added, and set back to true
     * afterwards.
     */
    private boolean comboFocusActive = true;
    private JTabbedPane tabbedPane;
    private JSplitPane helpSplitPane;
    
    private JSplitPane mainSplitPane;
    /**
     * Initial divider position read from the "Divider.Vertical" key, which savePreferences writes
     * back on exit.
     */
    private int dividerLocation;

    
    private JPanel bottomPanel;
    private ApplicationOption appOption;
    private KeywordAnalysisOption keywordAnalysisOption;
    private Action action;
    private HelpReport helpReport;
    private JButton appUpdateButton;
    
    /**
     * Selects the editor text when focus arrives from another component, and on focus loss undoes
     * any filtering the user typed.
     */
    private class ComboFocusHandler implements FocusListener
    {
        public void focusGained(FocusEvent evt)
        {
            // Both components must be known, so the text is selected only for a real focus
            // transfer between two components.
            if (evt.getComponent() == null || evt.getOppositeComponent() == null)
                return;
            else
            {
                ((ProjectComboEdit)projectCombo.getEditor()).SelectText();
            }
        }
        
        public void focusLost(FocusEvent evt)
        {
            // Resets the text and the full item list first, then marks the combo inactive so the
            // next popup saves its size again.
            comboFocusActive = false;
            resetComboText();
            comboInactive = true;
            // Only restores the size if showComboPopup pinned it; the zero minimum releases the
            // minimum set there.
            if (savedComboSize != null)
            {
                projectCombo.setMinimumSize(new Dimension(0, 0));
                projectCombo.setPreferredSize(savedComboSize);
                projectCombo.setSize(savedComboSize);
                savedComboSize = null;
            }
            ((ProjectComboEdit)projectCombo.getEditor()).DeselectText();
            comboFocusActive = true;
        }
    }

    /**
     * Debounce for typing in the combo: each run waits one second and filters only if no newer
     * restart cancelled it meanwhile.
     */
    class DelayedRefreshTask extends BackgroundTask
    {
        boolean cancelled = false;
        
        public void cancel()
        {
            cancelled = true;
        }
        
        public DelayedRefreshTask()
        {
        }
        
        @Override
        public void run()
        {
            try
            {
                // An interrupt only ends the wait early; the cancelled check below still decides
                // whether filtering happens.
                Thread.sleep(1000);
            }
            catch (InterruptedException ex)
            {
            }
            
            if (cancelled)
            {
                return;
            }
            
            filterComboItems();
        }
    }

    /**
     * Calls setButtonHighlight with false on entry, only for enabled buttons, and with true on
     * exit, whatever the button state.
     */
    class ButtonHoverListener extends MouseAdapter
    {
        @Override
        public void mouseEntered(MouseEvent me)
        {
            JButton button = (JButton)me.getComponent();
            if( !button.isEnabled() )
            {
                return;
            }
            setButtonHighlight( button, false );
        }

        @Override
        public void mouseExited(MouseEvent me)
        {
            JButton button = (JButton)me.getComponent();
            setButtonHighlight( button, true );
        }        
    }
    
    /**
     * Returns 0 without opening the dialog when the right check fails; otherwise returns the
     * dialog result, and only a result of 1 creates the project from the entered values.
     */
    public static int ShowNewProjectStepByStep()
    {
        if(!AbstractApplication.HasRight(3))
        {
            showRightsError();
            return 0;
        }
                
        NewProjectDialog lNewProjDlg = new NewProjectDialog(null);
        int lResult = lNewProjDlg.showDialog(getMainFrame());
        if(lResult == 1)
        {
            Application.SetNewProject(lNewProjDlg.getProjectName(), 
                                      lNewProjDlg.getProjectUrl(), 
                                      lNewProjDlg.getSearchEngines(),  
                                      lNewProjDlg.getKeywordsText(),
                                      lNewProjDlg.getCategories(),
                                      lNewProjDlg.getDomainsText(),
                                      lNewProjDlg.getProjectSettings(),
                                      NewProjectDialog.getDefaultOptions(),
                                      true,
                                      lNewProjDlg.getLanguageCode(), 
                                      lNewProjDlg.getTimeZone());
        }
        return lResult;
    }
    
    /**
     * Creates the static main frame and attaches a log window handler to it and to the shared
     * status label, at the configured UI log level; it must run before code that uses mainFrame.
     */
    public static void SetLogHandler()
    {
        mainFrame = new JFrame();  
        mainFrame.setIconImage( icon );
        sessionInfo = new LogWindowHandler(mainFrame, emptyLabel, Messages.format(Application.GetResourceBundle(), "ds"), Application.GetResourceBundle());  
        sessionInfo.setLevel(AbstractApplication.GetUILogLevel());
        Application.AddLogHandler(sessionInfo);         
    }

    public void QuitApplication()
    {
        QuitApplication(true);
    }
    
    /**
     * savePrefsOnExit only controls whether the project panel is refreshed and the project's own
     * preferences saved; window geometry and application preferences are saved either way.
     */
    public void QuitApplication(boolean savePrefsOnExit)
    {
        if (GetProject().IsInstanceUpdateRunning() || GetProject().isAnalysisRunning())
        {
            // The dialog is opened with 2 when an instance update is running and with 3 when only
            // an analysis is running.
            int userChoosedOption = 2;
            if (!GetProject().IsInstanceUpdateRunning())
            {
                userChoosedOption = 3;
            }

            userChoosedOption = UpdateRunningDialog.Show(getMainFrame(),
                                                         resourceBundle.getString("warning"), userChoosedOption, true);

            // Choice 2 cancels the quit. Choice 1 quits once the gatherer stops. Choice 0 stops
            // gathering and lets that stop finish the quit, or cancels a lone analysis and quits
            // now.
            if (userChoosedOption == 2)
            {
                return;
            }
            else if (userChoosedOption == 1)
            {
                GetProject().SetQuitUponGathererStop();
                return;
            }
            else if (userChoosedOption == 0)
            {
                if (GetProject().IsInstanceUpdateRunning())
                {
                    GetProject().SetQuitUponGathererStop();
                    if (GetProject().isAnalysisRunning())
                    {
                        KeywordAnalyzerReport.cancelAnalysis();
                    }

                    GetProject().StopGathering();
                    return;
                }
                else
                {
                    KeywordAnalyzerReport.cancelAnalysis();
                }
            }
        }
        savePreferences(savePrefsOnExit);

        mainFrame.setVisible(false);
        Application.Quit();

        AbstractApplication.Exit(0);

    }
    
    // reloadCategories should be true when categories have changed.
    public void ChangeProjectSelection(String newName, ProjectResultSet resultSet, boolean reloadCategories)
    {
        if (projectCombo == null)
        {
            return;
        }

        if(reloadCategories)
        {
            //load the categories
            ProjectCategoriesResultSet res =
                    AbstractApplication.GetApplicationStorage().loadCategories(true);
            Set keyset = res.GetKeys();
            Vector cats = new Vector();
            cats.add(ProjectCategory.kAllCategory);
            for (Object key : keyset)
            {
                ProjectCategory val = (ProjectCategory)res.GetValue(key);
                cats.add(val);
            }
            ((ProjectComboEdit)projectCombo.getEditor()).SetCategories(cats);
        }
        
        if (resultSet != null)
        {
            populateProjects(resultSet, ((ProjectComboEdit) projectCombo.getEditor()).GetSelectedCategory());
        }
        
        projectCombo.setSelectedItem(newName);
        ((ProjectComboEdit) projectCombo.getEditor()).setText(newName);

        projectCombo.repaint();       
    }

    /**
     * Builds the shared static dialog only once; appOption and keywordAnalysisOption are assigned
     * only during that first build, and DisplayNewPreferences reads them afterwards.
     */
    public synchronized void InitPrefsDialog()
    {
        if (prefsDialog == null)
        {
            prefsDialog = new AwrPreferencesDialog(project, getMainFrame(), getHelpDialog());
            appOption = new ApplicationOption(prefsDialog, (Project) project);
            prefsDialog.AddOption(appOption);
            prefsDialog.AddOption(new EmailOption());
            prefsDialog.AddOption(new MiscOption());
            prefsDialog.AddOption(new ProxyOption());
            prefsDialog.AddOption(new ProjectOption((Project) project));
            prefsDialog.AddOption(new ScheduleOption());
            prefsDialog.AddOption(new ReportColors((Project) project));
            
            keywordAnalysisOption = new KeywordAnalysisOption(GetProject());
            prefsDialog.AddOption(keywordAnalysisOption);            
        }
    }

    @Override
    public void DisplayNewPreferences(int optionID)
    {
        // Both branches below read options from the dialog once ShowDialog returns.
        InitPrefsDialog();
        prefsDialog.SetSpecifiedOption(optionID);
        prefsDialog.ShowDialog();

        // A changed project location makes every option reload its stored values and the layout
        // menu be rebuilt. Otherwise only the keyword analysis settings are pushed to the project.
        if (appOption.IsProjectLocationChanged())
        {
            appOption.ResetProjectLocationChangedStatus();
            Application.SetNewProjectLocation();
            ApplicationOption.LoadValues();
            EmailOption.reload();
            ProjectOption.reload();
            ScheduleOption.reload();
            ReportColors.reload();
            ProxyOption.reload();
            rebuildLayoutMenu();
        }
        else
        {
            GetProject().NotifyGlobalPrefsChanged(keywordAnalysisOption.getAnyUseEnabled(),
                                                  keywordAnalysisOption.getMinimumLetters(),
                                                  keywordAnalysisOption.getDataFolderChanged(),
                                                  keywordAnalysisOption.getPhrasesEnabled(),
                                                  keywordAnalysisOption.getShowSuggestions());
        }
    }
    
    /**
     * Warns only when the new code differs from the current language, ignoring case; the language
     * is applied in every case.
     */
    public static void SetLanguage(String l)
    {
        if (l.compareToIgnoreCase(application.GetLanguage()) != 0)
                JOptionPane.showMessageDialog(getMainFrame(), 
                                              Messages.format(resourceBundle,
                                                              "language.change"), Messages.format(resourceBundle,
                                                                                                  "warning"),
                                                              JOptionPane.WARNING_MESSAGE);

        application.SetLanguage(l);        
    }
    
    public static PreferencesDialog GetPrefDialog()
    {
        return prefsDialog;
    }
    
    public void ShowHelpTab()
    {
        ShowHelpTab(null);
    }
    
    /**
     * Static entry point that works on the current instance and returns if there is none. It keeps
     * the category chosen before the reload, rebuilds the category list the same way as
     * ChangeProjectSelection, refills the projects and reselects the current project's name.
     */
    public static void RefreshProjectCombo()
    {
        UserInterface userInterface = (UserInterface)getInstance();
        if(userInterface == null)
        {
            return;
        }
        ProjectCategory category = ((ProjectComboEdit) userInterface.projectCombo.getEditor()).GetSelectedCategory();
        ProjectCategoriesResultSet res =
                    AbstractApplication.GetApplicationStorage().loadCategories(true);
        Set keyset = res.GetKeys();
        Vector cats = new Vector();
        cats.add(ProjectCategory.kAllCategory);
        for (Object key : keyset)
        {
            ProjectCategory val = (ProjectCategory)res.GetValue(key);
            cats.add(val);
        }
        ((ProjectComboEdit)userInterface.projectCombo.getEditor()).SetCategories(cats);
        userInterface.populateProjects(Application.GetStorage().queryProjects(null, true), category);
        userInterface.selectProject(userInterface.GetProject().getProjectName());
    }
           
    /**
     * Creates the help report lazily on a background task, then adds it to the UI on the event
     * thread. Only then, when an ID is given, does it move the help viewer to that topic; an
     * unknown ID is logged rather than thrown.
     */
    public void ShowHelpTab(String helpItemID)
    {
        final String fItemID = helpItemID;
        BackgroundTask task = new BackgroundTask()
        {
            @Override
            public void run()
            {
                if (helpReport == null)
                {
                    helpReport = new HelpReport(GetProject());
                }

                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        AddReportToUI(helpReport);
                        if (fItemID == null)
                            return;
                        
                        try
                        {
                            helpReport.getHelp().setCurrentID(fItemID);
                        }
                        catch (BadIDException ex)
                        {
                            AbstractApplication.log(Level.SEVERE, Messages.format(resourceBundle, "help.itemnotfound"), ex);
                        }
                    }
                });
            }
        };
        task.start();        
        
    }

    @Override
    public void ShowSchedulerTemplate(ScheduledTask task, final SchedulerDialog firer)
    {
        // After the rights check, a non-null task is rejected when features are unavailable,
        // unless its kind is 0 with an interval other than -1; for example, kind 0 with interval
        // -1 is rejected.
        if (!AbstractApplication.HasRight(8))
        {
            showRightsError();
            return;
        }
        if (!FeatureFlags.isAvailable())
            if (task != null)
                if (task.getKind() != 0 || (task.getKind() == 0 && task.getInterval() == -1))
                {
                    DisplayFeatureNotAvailableMessage();
                    return;
                }

        super.ShowSchedulerTemplate(task, firer);
    }


    /**
     * Switches to the project chosen in the combo, after several guards. A positive blocking count
     * refuses the switch. A running update, multiple mode or a running analysis goes through
     * UpdateRunningDialog. A blank name or one unknown to storage puts the current project back in
     * the combo.
     */
    private void applyComboSelection()
    {
        String selectedProject = (String)projectCombo.getSelectedItem();
        if (project.getProjectName().equals(selectedProject))
        {
            return;
        }
        if (selectedProject == null)
        {
            selectedProject = project.getProjectName();
        }
        int blockingCount = project.getBlockingCount();
        // For example, with a blocking count of 2 the warning shows the project name and "2", and
        // the combo is reset to the current project.
        if (blockingCount > 0)
        {
            JOptionPane.showMessageDialog(getMainFrame(), 
                                          Messages.format(Application.GetResourceBundle(),
                                                          "cannot.change.project",
                                                          project.getProjectName(), String.valueOf(blockingCount)),
                                                          Messages.format(Application.GetResourceBundle(), "warning"),
                                                          JOptionPane.WARNING_MESSAGE);
            ChangeProjectSelection(project.getProjectName(), null, false);
            return;
        }

        if (GetProject().IsInstanceUpdateRunning() || Project.isMultipleMode() || GetProject().isAnalysisRunning())
        {
            int userChoosedOption = UpdateRunningDialog.Show(getMainFrame(),
                                                             resourceBundle.getString("warning"), 1,
                                                             true);

            // Choice 2 reverts the combo. Choice 1 either defers the switch until the gatherer
            // stops, or cancels a lone analysis and continues; other choices continue with the
            // switch.
            if (userChoosedOption == 2)
            {
                ChangeProjectSelection(GetProject().getProjectName(), null, false);
                return;
            }
            else if (userChoosedOption == 1)
            {
                if (GetProject().IsInstanceUpdateRunning() || Project.isMultipleMode())
                {
                    GetProject().SetChangeProjectUponGathererStop(selectedProject);
                    
                    if (GetProject().isAnalysisRunning())
                    {
                        KeywordAnalyzerReport.cancelAnalysis();
                    }
                    
                    GetProject().StopGathering(true);
                    return;
                }
                else
                {
                    KeywordAnalyzerReport.cancelAnalysis();
                }
            }
        }
        
        selectedProject = selectedProject.trim();
        if (selectedProject.length() == 0)
        {
            projectCombo.setSelectedItem(project.getProjectName());
            return;
        }
            
        // A project ID of -1 means the name is not in storage, for example a partly typed filter,
        // so the current project is selected again.
        if (Application.GetApplicationStorage().queryProjects((ProgressFilter)null).GetProjectId(selectedProject) == -1)
        {
            projectCombo.setSelectedItem(project.getProjectName());
            return;
        }
                
        GetProject().SetProjectName(selectedProject);
        ChangeProjectSelection((String)projectCombo.getSelectedItem(), null, false);
    }

    /**
     * Acts only while the popup is visible and resets the editor text and item list, as focus loss
     * does.
     */
    private void hideComboPopup()
    {
        if (!projectCombo.isPopupVisible())
            return;

        resetComboText();
    }

	/**
	 * Like resetComboText, but the master list is refilled from storage for the selected category
	 * instead of reused.
	 */
	private void reloadProjectsFromStorage()
	{
        ((ProjectComboEdit) projectCombo.getEditor()).setText(project.getProjectName());
        
		populateProjects(Application.GetStorage().queryProjects((ProgressFilter)null), 
						 ((ProjectComboEdit) projectCombo.getEditor()).GetSelectedCategory());
        projectCombo.setSelectedItem(project.getProjectName());

        if (DisplayUtil.isLargeText())
        {
            comboKeyListener.reset();
        }		
	}
    
    /**
     * Puts the current project name back into the editor and the full master list back into the
     * combo, discarding any typed filter.
     */
    private void resetComboText()
    {
        ((ProjectComboEdit) projectCombo.getEditor()).setText(project.getProjectName());
        rebuildComboItems();
        projectCombo.setSelectedItem(project.getProjectName());
        
        if (DisplayUtil.isLargeText())
        {
            comboKeyListener.reset();
        }
    }
    
    /**
     * Copies pendingReports into the combo. The row limit is passed the item count minus one, the
     * same convention used by showComboPopup and populateProjects.
     */
    void rebuildComboItems()
    {
        comboFocusActive = false;
        projectCombo.removeAllItems();
        int size = pendingReports.size();
        for (int i = 0; i < size; i++)
        {
            projectCombo.addItem(pendingReports.get(i));
        }
        setComboMaxRows(projectCombo.getItemCount() - 1);
        comboFocusActive = true;
    }
    
    /**
     * Matches by title prefix and returns the first matching tab, or -1 when none matches.
     */
    private int findTabIndex(String name)
    {
        for (int i = 0; i < tabbedPane.getTabCount(); i++)
        {
            if (tabbedPane.getTitleAt(i).startsWith(name))
                return i;
        }
        return -1;
    }
        
    /**
     * Cancelling the old task only sets its flag, so an older task still sleeping exits without
     * filtering; only the last call within a second filters.
     */
    private void restartFilterTask()
    {
        delayedRefreshTask.cancel();
        delayedRefreshTask = new DelayedRefreshTask();
        delayedRefreshTask.start();
    }
    
    /**
     * Case-insensitive substring match against the master list, returning null for a null filter.
     * An empty filter keeps every name, and "Shop" keeps "myshop".
     */
    private ArrayList matchProjects(String filter)
    {
        if (filter == null)
            return null;

        filter = filter.trim().toLowerCase();
        
        ArrayList list = new ArrayList();
        
        for (String projName : (ArrayList<String>)pendingReports)
        {
            if (projName.trim().toLowerCase().indexOf(filter) != -1 || filter.length() == 0)
            {
                list.add(projName);
            }
        }
        
        return list;
    }
    
    /**
     * Caps the popup at 20 rows. Without large text, 5 gives 7 rows, 18 gives 18 and 25 gives 20.
     * With large text, a value of 17 or less also appends two blank items before sizing, so 5
     * gives 7 rows, while 18 or more gives 20.
     */
    private void setComboMaxRows(int numberOfItems)
    {
        if (DisplayUtil.isLargeText())
        {
            if (numberOfItems + 2 < 20)
            {
                projectCombo.addItem("");
                projectCombo.addItem("");
                projectCombo.setMaximumRowCount(numberOfItems + 2);
            }
            else
            {
                projectCombo.setMaximumRowCount(20);
            }
        }
        else
        {
            if (numberOfItems <= 20)
            {
                if (numberOfItems + 2 < 20)
                {
                    projectCombo.setMaximumRowCount(numberOfItems + 2);
                }
                else
                {
                    projectCombo.setMaximumRowCount(numberOfItems);
                }
            }
            else
            {
                projectCombo.setMaximumRowCount(20);
            }            
        }
    }
    
    /**
     * Shows the filtered names as the combo's items. On first use after focus loss it saves the
     * preferred size and pins the combo to its current size, so changing items does not resize it.
     * An empty match list only hides the popup.
     */
    private void showComboPopup(ArrayList projects)
    {
        String filter = ((ProjectComboEdit) projectCombo.getEditor()).getText();
        
        if (comboInactive)
        {
            savedComboSize = projectCombo.getPreferredSize();
            projectCombo.setMinimumSize(projectCombo.getSize());
            projectCombo.setPreferredSize(projectCombo.getSize());
            comboInactive = false;
        }
        
        projectCombo.removeAllItems();
        
        int size = projects.size();
        if (size == 0)
        {
            try
            {
                comboFocusActive = false;
                projectCombo.hidePopup();
                comboFocusActive = true;
            }
            catch (Exception ex)
            {
            }
            return;
        }
        comboFocusActive = false;
        for (int i = 0; i < size; i++)
        {
            projectCombo.addItem(projects.get(i));
        } 

        ((ProjectComboEdit) projectCombo.getEditor()).setText(filter);
        
        setComboMaxRows(size - 1);
                                
        try
        {
            projectCombo.showPopup();
            comboFocusActive = true;
        }
        catch (Exception ex)
        {
        }
    }
    
    /**
     * Runs on the DelayedRefreshTask thread and only reads the editor. Every change to the combo
     * is posted to the event thread: empty text hides the popup, and any other text shows the
     * matches, which may be empty.
     */
    private void filterComboItems()
    {
        Object value = projectCombo.getEditor().getItem();
        
        if (value == null)
            return;
        
        String text = value.toString();
        
        if (text.length() == 0)
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        hideComboPopup();
                    }
                    catch (Exception ex)
                    {
                    }
                }
            });
            return;
        }
        
        final ArrayList matches = matchProjects(text);

        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                showComboPopup(matches);
            }
        });        
    }
    
    /**
     * Reads the stored position, defaulting to 50,50, and moves any coordinate outside the screen
     * to 0. The stored size defaults to the screen minus 100 wide and minus 100 high, or minus 130
     * high with large text or high DPI. On a 1920x1080 screen with large text that is 1820x950.
     */
    private void restoreWindowBounds()
    {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        int x = Application.GetApplicationStorage().getInt("X", 50);
        int y = Application.GetApplicationStorage().getInt("Y", 50);
        if (x < 0 || x > screenSize.width) x = 0;
        if (y < 0 || y > screenSize.height) y = 0;
        
        int fromCorner = 100;
        if (DisplayUtil.isLargeText() || DisplayUtil.isHighDpi())
        {
            fromCorner = 130;
        }
        
        int width = Application.GetApplicationStorage().getInt("Width", screenSize.width - 100);
        int height = Application.GetApplicationStorage().getInt("Height", screenSize.height - fromCorner);
        mainFrame.setLocation(x, y);
        mainFrame.setSize(width, height);
        
        layout = LayoutItem.DEFAULT;
    }
    
    /**
     * Writes window position, saved login, help divider, frame size, main divider and help dialog
     * settings to storage. The project panel refresh and project preferences follow only when
     * asked. Progress is stopped and resources cleaned up before the application preferences are
     * saved last.
     */
    private void savePreferences( boolean savePrefsOnExit )
    {
        Application.GetApplicationStorage().putInt("X", mainFrame.getLocation().x);
        Application.GetApplicationStorage().putInt("Y", mainFrame.getLocation().y);
        
        // Save the user name/password
		java.util.prefs.Preferences prefs = 
			java.util.prefs.Preferences.userNodeForPackage( AdvancedWebRanking.class );
		boolean bExists = prefs.getBoolean( "LastUserNameExistsInPrefs", false );
		// The login is stored when a profile exists and either a login was stored before or the
		// encrypted password differs from the storage's EMPTY_PASSWORD value.
		if ( null != AbstractApplication.GetUserProfile() &&
 			(bExists || !AbstractApplication.GetUserProfile().GetEncPassword().equals( ApplicationStorage.EMPTY_PASSWORD ))
			)
		{
			prefs.putBoolean( "LastUserNameExistsInPrefs", true );
			prefs.put( "LastUserName", AbstractApplication.GetUserProfile().GetUserName() );
			prefs.put( "LastUserPassword", AbstractApplication.GetUserProfile().GetEncPassword() );
		}

        // The help divider is stored only while the help split pane is the right component of the
        // main split pane.
        if (helpSplitPane.equals( mainSplitPane.getRightComponent() ))
        {
            Application.GetApplicationStorage().putInt( "ContextHelpDivider", helpSplitPane.getDividerLocation() );
        }
        
        // A collapsed frame would restore as zero size next time, so 800x600 is stored instead.
        if(mainFrame.getWidth() == 0 || mainFrame.getHeight() == 0)
        {
            Application.GetApplicationStorage().putInt("Width", 800);
            Application.GetApplicationStorage().putInt("Height", 600);            
        }
        else
        {
            Application.GetApplicationStorage().putInt("Width", mainFrame.getWidth());
            Application.GetApplicationStorage().putInt("Height", mainFrame.getHeight());
        }

        Application.GetApplicationStorage().putInt("Divider.Vertical", mainSplitPane.getDividerLocation());

        ApplicationStorage appStore = AbstractApplication.GetApplicationStorage();

        if (helpDialog != null && helpDialog.isShowing())
        {
            helpDialog.saveSettings(appStore);
        }

        if ( savePrefsOnExit )
        {
            ProjectPanelSwapper.forProject(GetProject()).refresh();        

            project.SavePrefs();
        }

        ProgressReport.stopProgress();

        cleanupResources();

        application.SavePrefs();
    }
    
    /**
     * Builds the bottom bar: the shared status label fills the center, with the hidden progress
     * bar, a 3-pixel gap and the update button to the right. The right border adds the right
     * margin from getMarginInsets to 4 pixels.
     */
    private void createStatusBar()
    {
        progressBar = new JProgressBar();
        progressBar.setBorder(BorderFactory.createEmptyBorder());
        // The progress bar has a fixed width of 197 and keeps its preferred height.
        Dimension d = new Dimension(197, (int)progressBar.getPreferredSize().getHeight());
        progressBar.setPreferredSize(d);

        bottomPanel = new JPanel();
        bottomPanel.setLayout(new BorderLayout());
        
        bottomPanel.add(emptyLabel, BorderLayout.CENTER);

        JPanel rightPanel = new JPanel( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        rightPanel.add(progressBar);
        rightPanel.add(Box.createHorizontalStrut(3));   // some space between progress bar and update button
        
        initUpdateStatus();
        rightPanel.add(appUpdateButton);
        bottomPanel.add(rightPanel, BorderLayout.EAST);

        progressBar.setVisible(false);
        
        // compute margins
        Insets margins = getMarginInsets();
        bottomPanel.setBorder( BorderFactory.createEmptyBorder(1, 4, 2, 4 + margins.right ) );

        mainFrame.getContentPane().add(bottomPanel, BorderLayout.SOUTH);
    }

    /**
     * Places the horizontal split pane in the frame center; the divider defaults to 250 when
     * nothing is stored.
     */
    private void createMainSplitPane()
    {
        mainSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        mainFrame.getContentPane().add(mainSplitPane, BorderLayout.CENTER);
        
        dividerLocation = Application.GetApplicationStorage().getInt("Divider.Vertical", 250);
        mainSplitPane.setDividerLocation(dividerLocation);
        mainSplitPane.updateUI();
        mainSplitPane.setOneTouchExpandable(true);
    }
    
    void selectProject(String projName)
    {
        projectCombo.setSelectedItem(projName);
    }

    /**
     * Rebuilds the master list and the combo from a result set. Names that storage says do not
     * exist are skipped. Unless the category ID is -100, a name also needs project information
     * that the category's project set contains. The list is sorted case-insensitively, and the
     * typed text is restored afterwards, because clearing and refilling the items can change it.
     */
    void populateProjects(ProjectResultSet projects, ProjectCategory category)
    {
        if (projects == null)
        {
            return;
        }
        // Read before the items are removed, since removeAllItems clears the current selection and
        // editor content.
        String curText = (String)projectCombo.getEditor().getItem();

        comboFocusActive = false;
        projectCombo.removeAllItems();
        pendingReports.clear();

        for (String proj : (Collection<String>)projects.GetProjectsNames())
        {
			if ( !AbstractApplication.GetApplicationStorage().projectExists( proj ) )
				continue;

            ProjectInformation info = projects.GetProjectInfo(projects.GetProjectId(proj));
            
            if(info == null)
            {
                System.out.println("NULL PROJECT INFORMATION");
            }
            
            // A project without information is always dropped here unless the category ID is -100.
            if(category.GetId() != -100 &&
               (info == null || !category.GetProjects().contains(info)))
            {
                continue;
            }
            
            pendingReports.add(proj);
        }
        Collections.sort(pendingReports, String.CASE_INSENSITIVE_ORDER);

        int size = pendingReports.size();
        for (int i = 0; i < size; i++)
        {
            projectCombo.addItem(pendingReports.get(i));
        }        

        ((ProjectComboEdit) projectCombo.getEditor()).setText(curText);
        
        setComboMaxRows(projectCombo.getItemCount() - 1);
        
        comboFocusActive = true;
    }
}
