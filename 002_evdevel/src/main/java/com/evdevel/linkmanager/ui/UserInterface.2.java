package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.BaseThread;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.LicenseManager;
import com.evdevel.linkmanager.LinkManager;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.ui.ChoiceDialog;
import com.evdevel.ui.ReportTab;
import com.evdevel.ui.WindowUtils;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.util.IMacOSXHandlersImpl;
import com.evdevel.util.Message;
import com.evdevel.util.UserProfile;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.prefs.Preferences;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class UserInterface extends WindowUtils implements IMacOSXHandlersImpl, IContextHelpListener {
    public static final ResourceBundle resourceBundle = Application.GetResourceBundle();

    private static final String WEBSITE_URL = "http://www.vendor.example";

    private Vector reportList;

    public static final int FIRST_TAB = 1;
    private static final String HEIGHT_KEY = "Height";

    private JTabbedPane tabbedPane;
    private com.evdevel.ui.contexthelp.ContextHelpPanel contextHelp;

    private Action dialogAction;

    private ChangeListener tabChangeListener;
    private JMenuBar menuBar;

    private JProgressBar progressBar;

    SelectionComboBox comboBox;
    private UpdateQueue multipleUpdater;

    private com.evdevel.ui.ContentPanel primaryPanel;
    private com.evdevel.ui.ContentPanel secondaryPanel2;
    private boolean helpVisible = false;

    public void setChangeListener() {
        // The listener is created and registered only once, so calling this again never adds a
        // second listener to tabbedPane.
        if(tabChangeListener == null) {
            tabChangeListener = new ChangeListener(){
                public void stateChanged(final ChangeEvent changeEvent) {
                    // While help is visible, tab changes are ignored entirely: no report is
                    // selected and no help topic is shown.
                    if(helpVisible) {
                        return;
                    }

                    // Tab selection, report selection and help display run under the instance lock
                    // so that another synchronized user of this object cannot interleave with
                    // them. The tab index is used directly as a position in reportList, so
                    // reportList must stay in the same order as the tabs.
                    synchronized(UserInterface.this){
                        //returns index of selected tab
                        int index =((JTabbedPane)changeEvent.getSource()).getSelectedIndex();

                        //returns -1 if no tab is selected
                        if(index < 0){
                            return;
                        }

                        ReportTab report =(ReportTab)reportList.get(index);

                        getProject().selectReport(report.getReportId());

                        contextHelp.showTopic(report.getHelpTopic());
                    }
                }
            };
            tabbedPane.addChangeListener(tabChangeListener);
        }
    }

    /**
     * Out-of-range indexes are ignored rather than thrown. reportList may have fewer entries than
     * there are tabs, so the help topic is updated only when a report exists at that index.
     */
    public void SetSelectedIndex(int index) {
        if (index == -1)
            return;
        if (index >= tabbedPane.getTabCount())
            return;

        tabbedPane.setSelectedIndex(index);

	    if (reportList.size() > index) {
		 ReportTab report = (ReportTab) reportList.get(index);

		 contextHelp.showTopic(report.getHelpTopic());
	     }

	     tabbedPane.invalidate();
    }

    /**
     * Linear search by report id where the first match wins. An unknown id leaves the selection
     * and help unchanged.
     */
    public void SetSelectedReportIndex(int reportId) {
        int index = -1;
        boolean found = false;

        for (int i = 0; i < reportList.size(); i++) {
            ReportTab reportTab = (ReportTab) reportList.get(i);
            int id = reportTab.getReportId();

            if (id == reportId) {
                index = i;
                found = true;
                break;
            }
        }

        if (!found)
            return;

        tabbedPane.setSelectedIndex(index);

        // contextHelp
        ReportTab reportTab = (ReportTab) reportList.get(index);

        contextHelp.showTopic(reportTab.getHelpTopic());

        tabbedPane.invalidate();
    }

    public void QuitApplication() {
        // Asks only when an update is running or tasks are pending. The dialog offers 2 options
        // during an update and 3 when only tasks are pending. Answer 2 keeps the application open,
        // answer 1 cancels the update and stays open, and answer 0 goes on to exit.
        if (getProject().isUpdating() || getProject().hasPendingTasks()) {
            int optionsNumber = 2;
            if (!getProject().isUpdating())
                optionsNumber = 3;

            int answer = ChoiceDialog.showChoice(GetFrame(), resourceBundle.getString("warning"), optionsNumber, true);

            if (answer == 2)
                return;
            else if (answer == 1) {
                getProject().cancelUpdate();
                return;
            }
            else if (answer == 0) {
                // With an update running, this path returns before saveSettings and the exit calls
                // below. It leaves the exit to the project through setExitAfterUpdate and
                // finishUpdate.
                if (getProject().isUpdating()) {
                    getProject().cancelUpdate();
                    getProject().setExitAfterUpdate(true);
                    if (getProject().hasPendingTasks())
                        com.evdevel.service.BackgroundService.shutdown();
                    getProject().finishUpdate();
                    return;
                }
                else
                    com.evdevel.service.BackgroundService.shutdown();
            }
        }

        // Settings must be saved while the frame still has its location and size. saveSettings
        // also closes the project, so it has to run before Application.Quit and Exit.
        saveSettings();

        mainFrame.setVisible(false);
        Application.Quit();
        AbstractApplication.Exit(0);
    }

    /**
     * Returns the shared static frame, so it is available without an instance.
     */
    public static JFrame GetFrame() {
        return mainFrame;
    }

    public void UpdateStatusHandler(String status) {
        // Copied into a final local so the anonymous Runnable can read it; the status is shown
        // later on the event dispatch thread.
        final String finalStatus = status;

        javax.swing.SwingUtilities.invokeLater
                (
                  new Runnable() {
                      public void run() {
                          UserInterface.statusPanel.showStatus(finalStatus);
                      }
                  }
                );
    }

    public void ShowNewprojectWizard() {
        // Requires dialogAction, which createProjectMenu creates; the action is invoked with no
        // event.
        dialogAction.actionPerformed(null);
    }

    public void UpdateProgressBar(int value) {
        final int finalValue = value;
        // Progress may be reported from any thread; the change is queued on the event dispatch
        // thread. A hidden bar is made visible by the first value it receives.
        javax.swing.SwingUtilities.invokeLater(
                new Runnable() {
                    public void run() {
                        if (!progressBar.isVisible()) {
                            progressBar.setVisible(true);
                        }

                        progressBar.setValue(finalValue);
                    }
                }
        );
    }

    public void ShowProgressBar(final boolean visible) {
        BaseThread thread = new BaseThread() {
            public void run() {
                // Hiding is delayed by 500 ms so the last progress value stays on screen briefly;
                // showing happens at once. An interrupt only shortens the delay.
                if (!visible) {
                    try {
                        sleep(500);
                    }
                    catch (InterruptedException e) {
                        //nothing do do here
                    }
                }

                // Swing components are touched only on the event dispatch thread, never on this
                // worker thread.
                SwingUtilities.invokeLater(
                        new Runnable() {
                            public void run() {
                                progressBar.setVisible(visible);
                                // A newly shown bar always starts at 0.
                                if (visible) {
                                    progressBar.setValue(0);
                                }
                            }
                        }
                );
            }
        };

        thread.start();
    }

    public void ShowMainFrame() {
        // pack runs first so components are laid out; restoreWindowBounds then overrides the
        // packed size and location before the frame is shown.
        mainFrame.pack();

        setDefaultTitle();
        restoreWindowBounds();
        LoadLastLayout();
        mainFrame.setVisible(true);
    }

    private void setDefaultTitle() {
        // Passing a null project with 100 gives the title without any project name or progress
        // part.
        SetTitle(null, 100);
    }

    public void SetTitle(Project project, int percent) {
        String title = Message.Arg(resourceBundle, "mf.title");

        title += " " + Application.GetVersionWithPatch();

        title += " - ";

        //user profile
        title += AbstractApplication.GetUserProfile().GetUserName();

        if (AbstractApplication.IsRemoteDatabaseAccess()) {
            title += "@" + AbstractApplication.GetApplicationServer();
        }

        title += " - ";

        if (LicenseManager.isTrial()) {
            //display trial data

            int daysLeft = LicenseManager.getDaysLeft();

            String trialTitle = Message.Arg(resourceBundle, "trial.title");
            String productTitle;
            String daysLeftTitle;

            if (LicenseManager.isEnterprise() == true) {
                productTitle = Message.Arg(resourceBundle, "enterprise");
            }
            else if (LicenseManager.isProfessional() == true) {
                productTitle = Message.Arg(resourceBundle, "professional");
            }
            else {
                productTitle = Message.Arg(resourceBundle, "pref.pagesetup.standard");
            }


            // Exactly one day left uses the singular message key; every other count, including 0,
            // uses the plural key.
            if (daysLeft == 1)
                daysLeftTitle = Message.Arg(resourceBundle, "trial.dayleft", Integer.toString(daysLeft));
            else
                daysLeftTitle = Message.Arg(resourceBundle, "trial.daysleft", Integer.toString(daysLeft));


            title += productTitle + " " + trialTitle + " (" + daysLeftTitle + ")";
        }
        else {
            title += Message.Arg(resourceBundle, "mf.license") + " " + LicenseManager.getLicensee();
        }

        if (project != null) {
            title += " - " + project.getName();
            
            // The progress suffix appears only for 0 to 99, for example percent 45 adds " (updated
            // 45%)". Negative values and 100 add nothing, and nothing is added at all when project
            // is null.
            if( percent >= 0 && percent != 100 )
              title += " (updated " + Integer.toString(percent) + "%)";
        }

        mainFrame.setTitle(title);
    }

    private void createMenuBar() {
        menuBar = new JMenuBar();

        menuBar.add(createProjectMenu());
        menuBar.add(createUpdateMenu());
        menuBar.add(createSchedulerMenu());
        menuBar.add(createReportsMenu());
        menuBar.add(createEditReportsMenu());
        menuBar.add(createToolsMenu());
        menuBar.add(createOptionsMenu());

        menuBar.add(createHelpMenu());

        mainFrame.setJMenuBar(menuBar);
    }

    @Override
    public void ShowSchedulerTemplate( com.evdevel.scheduler.ScheduleTemplate st,
                                       com.evdevel.ui.ScheduleDialog  owner )
    {
      // Users without the required access right get the access-denied message before the license
      // is considered.
      if ( !AbstractApplication.HasRight( 8 ) )
      {
        showAccessDenied();
        return;
      }

      // Access rights are checked before the license. Without a professional license, a template
      // is refused when its type is not 0, or when its type is 0 with target id -1. A null
      // template, as passed by the "new" menu item, always gets past this check.
      if ( !LicenseManager.isProfessional() && st != null &&
         ( st.getType() != 0 ||
         ( st.getType() == 0 && st.getTargetId() == -1 ) ) )
      {
        DisplayFeatureNotAvailableMessage();
        return;
      }

      super.ShowSchedulerTemplate( st, owner );
    }

    private JMenu createSchedulerMenu() {
        JMenu menu = new JMenu( Message.Arg( Application.GetResourceBundle(), "scheduler" ));

        JMenuItem item = new JMenuItem(Message.Arg(Application.GetResourceBundle(), "new.sch"));
        item.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/scheduler-16x16.png")));
        item.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                ShowSchedulerTemplate(null, null);
            }
        });
        menu.add(item);

        item = new JMenuItem(Message.Arg(Application.GetResourceBundle(), "manage.sch"));
        item.setIcon(menuIcon);
        item.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                DisplayScheduleDialog();
            }
        });
        menu.add(item);

        return menu;
    }

    public void DisplayProjectList() {
        // The project list is loaded with a null filter and shown in a dialog.
        if (!AbstractApplication.HasRight(5)) {
            showAccessDenied();
            return;
        }

        //show project list dialog
        new com.evdevel.ui.ProjectListDialog(GetFrame(), AbstractApplication.GetApplicationStorage().getProjects((com.evdevel.model.ProjectFilter) null)).showDialog();
    }

    public void UpdateMultipleProjects() {
        if (!AbstractApplication.HasRight(6)) {
            showAccessDenied();
            return;
        }

        // A multi-project update is not started while the current project is busy or updating.
        if (getProject().isBusy() || getProject().isUpdating())
            return;

        MultipleUpdateAction multipleUpdateAction = new MultipleUpdateAction();
        JButton updateButt = new JButton(multipleUpdateAction);
        com.evdevel.ui.ProjectSetDialog projectSet = new com.evdevel.ui.ProjectSetDialog(GetFrame(),
                                                                  getProjectSource(), updateButt);
        //project set dialog
        projectSet.showDialog();
        com.evdevel.selection.ProjectSelection projectList = projectSet.getSelectedProjects();

        // A null selection means nothing was chosen, so no audit record is written and no update
        // starts.
        if (projectList == null)
            return;

        //audit
        ArrayList projects = projectList.getEntries();
        ArrayList projectIdList = new ArrayList();
        for (Iterator iterator = projects.iterator(); iterator.hasNext();) {
            com.evdevel.resultset.ProjectEntry jdbcResultSetEntry =
                (com.evdevel.resultset.ProjectEntry) iterator.next();

            com.evdevel.records.ProjectRecord proj = jdbcResultSetEntry.getProject();
            // Entries with no project record are left out of the audited id list but stay in the
            // selection passed to the queue.
            if (proj != null)
                projectIdList.add(proj.getId());
        }

        com.evdevel.records.AuditLog.record(projectList.getName(),
                                 -1,
                                 "", com.evdevel.model.IdList.fromList(projectIdList));

        //send project list and update options to update queue
        multipleUpdater = new UpdateQueue(projectList,
                                          multipleUpdateAction.getUpdateOptions(),
                                          projectSet.getParentWindow());
        //start update
        multipleUpdater.startQueuedUpdate();
    }

    public void DisplayScheduleDialog() {
        // The schedule dialog opens only with the required access right.
        if (!AbstractApplication.HasRight(8)) {
            showAccessDenied();
            return;
        }

        new com.evdevel.ui.ScheduleDialog(getProject(), this);
    }

    private JMenu createReportsMenu() {
        JMenu reportsMenu = new JMenu(Message.Arg(Application.GetResourceBundle(), "reports.menu"));

        MenuListener menuListener = new MenuListener() {
            public void menuCanceled(MenuEvent e) {
            }

            public void menuDeselected(MenuEvent e) {
            }

            // The menu is rebuilt each time it opens, so it always lists the current reports,
            // after the create action and a separator.
            public void menuSelected(MenuEvent e) {
                JMenu menu = (JMenu) e.getSource();

                menu.removeAll();
                menu.add(getCreateAction());
                menu.addSeparator();

                JMenuItem[] reportsList = GetReports();
                for (int i = 0; i < reportsList.length; i++) {
                    menu.add(reportsList[i]);
                }
            }
        };

        reportsMenu.addMenuListener(menuListener);

        return reportsMenu;
    }

    private JMenu createEditReportsMenu() {
        JMenu menu = new JMenu(Message.Arg(Application.GetResourceBundle(), "edit.reports.menu"));

        MenuListener menuListener = new MenuListener() {
            public void menuCanceled(MenuEvent e) {
            }

            public void menuDeselected(MenuEvent e) {
            }

            // Like the reports menu, this menu is cleared and refilled on every opening, so items
            // are never duplicated.
            public void menuSelected(MenuEvent e) {
                JMenu menu = (JMenu) e.getSource();
                menu.removeAll();

                JMenuItem menuItem = new JMenuItem(Message.Arg(Application.GetResourceBundle(), "new.report") + "...");
                AbstractAction action = new NewReportAction();
                menuItem.addActionListener(action);
                menuItem.setIcon((ImageIcon) action.getValue("TINY_ICON"));
                menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK));
                menu.add(menuItem);

                action = new ReportManagerAction();
                menuItem = new JMenuItem(action);
                menuItem.setIcon(menuIcon);
                menuItem.setIcon((ImageIcon) action.getValue("TINY_ICON"));
                menu.add(menuItem);

                menu.addSeparator();

                JMenuItem[] reportsList = GetEditReports();
                for (int i = 0; i < reportsList.length; i++) {
                    menu.add(reportsList[i]);
                }
            }
        };

        menu.addMenuListener(menuListener);

        return menu;
    }

    private JMenu createProjectMenu() {
        JMenu projMenu = new JMenu(Message.Arg(Application.GetResourceBundle(), "prj.menu"));

        // dialogAction is created here and reused by ShowNewprojectWizard, so that method depends
        // on this menu having been built first.
        if (dialogAction == null) {
            dialogAction = new NewProjectAction();
        }

        JMenuItem menuItem = new JMenuItem(dialogAction);
        menuItem.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/newprj16.png")));
        projMenu.add(menuItem);

        if (copyAction == null) {
            copyAction = new com.evdevel.linkmanager.ui.dialogs.projectset.ProjectSetAction(getProject());
        }

        menuItem = new JMenuItem(copyAction);
        menuItem.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/linkmanager/ui/prjset.png")));
        projMenu.add(menuItem);

        //---------------------
        menuItem = new JMenuItem(Message.Arg(Application.GetResourceBundle(), "manage.projectlist"));
        menuItem.setIcon(menuIcon);
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                DisplayProjectList();
            }
        });
        projMenu.add(menuItem);
        //---------------------
        menuItem =
            new JMenuItem(new ManageCategoriesAction());
        menuItem.setIcon(menuIcon);
        projMenu.add(menuItem);

        menuItem = new JMenuItem(new ManageUsersAction());
        menuItem.setIcon(menuIcon);
        projMenu.add(menuItem);

        projMenu.add(new TriggerTemplateAction());

        projMenu.addSeparator();

        menuItem = new JMenuItem(new ProjectManagerAction());
        projMenu.add(menuItem);

        //----------------------

        exportAction =
            new RenameProjectAction();
        menuItem = new JMenuItem(exportAction);
        menuItem.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/rename.png")));
        projMenu.add(menuItem);

        if (importAction == null) {
            importAction =
                new DeleteProjectAction();
        }

        menuItem = new JMenuItem(importAction);
        menuItem.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/delete16.png")));
        projMenu.add(menuItem);

        //--------------------------------------

        if (printAction == null) {
            printAction =
                new DuplicateProjectAction();
        }

        menuItem = new JMenuItem(printAction);
        menuItem.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/linkmanager/ui/duplicate16.png")));
        projMenu.add(menuItem);

        projMenu.addSeparator();

        //--------
        deleteAction = new WindowUtils.DeleteAction();
        menuItem = new JMenuItem(deleteAction);
        menuItem.setIcon((ImageIcon) deleteAction.getValue("TINY_ICON"));
        projMenu.add(menuItem);

        renameAction = new WindowUtils.RenameAction();
        menuItem = new JMenuItem(renameAction);
        menuItem.setIcon((ImageIcon) renameAction.getValue("TINY_ICON"));
        projMenu.add(menuItem);

        refreshAction = new WindowUtils.RefreshAction();
        menuItem = new JMenuItem(refreshAction);
        menuItem.setIcon((ImageIcon) refreshAction.getValue("TINY_ICON"));
        projMenu.add(menuItem);
        //---------------

        if (com.evdevel.util.Platform.isWindows()) {
            JMenuItem mi = new JMenuItem(new ExitAction());

            projMenu.addSeparator();
            mi.setIcon(menuIcon);
            projMenu.add(mi);
        }

        return projMenu;
    }

    /**
     * Saved coordinates outside the current screen, for example after a monitor change, are reset
     * to 0. Width and height are restored as saved and are not clamped to the screen.
     */
    private void restoreWindowBounds() {
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();

        int x = Application.GetApplicationStorage().getInt("X", 50);
        int y = Application.GetApplicationStorage().getInt("Y", 50);

        if ((x < 0) || (x > d.width))
            x = 0;
        if ((y < 0) || (y > d.height))
            y = 0;

        // Default size is the screen minus 100 pixels wide and minus 100 pixels high, or minus 130
        // high on macOS and Linux. For example, a 1920x1080 screen gives 1820x980 on Windows.
        int heightSpare = 100;
        if(com.evdevel.util.Platform.isMacOS() || com.evdevel.util.Platform.isLinux())
            heightSpare = 130;

        int w = Application.GetApplicationStorage().getInt("Width", d.width - 100);
        int h = Application.GetApplicationStorage().getInt("Height", d.height - heightSpare);

        mainFrame.setLocation(x, y);
        mainFrame.setSize(w, h);
    }

    private void saveSettings() {
        if (helpLayout != null && helpLayout.isShown())
            helpLayout.saveTo(Application.GetApplicationStorage());
        // The help divider is stored only while contentSplitPane is the right component of
        // mainSplitPane.
        if(contentSplitPane.equals(mainSplitPane.getRightComponent())) {
            Application.GetApplicationStorage().putInt("ContextHelpDivider", contentSplitPane.getDividerLocation());
        }

        // Position of MainFrame
        Application.GetApplicationStorage().putInt("X", mainFrame.getLocation().x);
        Application.GetApplicationStorage().putInt("Y", mainFrame.getLocation().y);

        Preferences prefs = Preferences.userNodeForPackage(LinkManager.class);
        UserProfile userProfile = AbstractApplication.GetUserProfile();

        // The user name and encoded password are written when the preference flag is already set,
        // or when the password differs from the default encoded password. Nothing is written
        // without a user profile.
        if (userProfile != null && 
            (prefs.getBoolean("LastUserNameExistsInPrefs", false) ||
             !userProfile.GetEncPassword().equals(com.evdevel.Constants.DEFAULT_ENC_PASSWORD)))
        {
        	prefs.put("LastUserName", userProfile.GetUserName());
        	prefs.put("LastUserPassword", userProfile.GetEncPassword());
        }

        // A zero width or height is never stored; 800x600 is stored instead so the next start does
        // not restore an empty window.
        if (mainFrame.getWidth() == 0 || mainFrame.getHeight() == 0) {
            Application.GetApplicationStorage().putInt("Width", 800);
            Application.GetApplicationStorage().putInt("Height", 600);
        }
        else {
            Application.GetApplicationStorage().putInt("Width", mainFrame.getWidth());
            Application.GetApplicationStorage().putInt("Height", mainFrame.getHeight());
        }

        Application.GetApplicationStorage().putInt("UserInterface.DividerHorizontal", mainSplitPane.getDividerLocation());
        saveLastLayout();
        ViewSettings.save();
        Application.SavePrefs();

        prefs = Preferences.userNodeForPackage(this.getClass());
        if (helpLayout != null && helpLayout.isShown())
            helpLayout.savePreferences(prefs);


        // The project is closed last, after every setting has been written.
        getProject().close();
    }

    class FirstUpdateAction extends AbstractAction {

        public FirstUpdateAction() {
            putValue("Name", Message.Arg(resourceBundle, "first.update.secount"));
        }

        public void actionPerformed(ActionEvent e) {
            AbstractApplication.Log(Level.FINE, "First update action");

            UpdateOptions uo = new UpdateOptions(true, false, true, false, false);

            TaskMonitor tm = new TaskMonitor();

            getProject().startUpdate(uo, tm, false);
        }
    }

    /**
     * Hovering either button restyles both together. They keep the hover style while the popup is
     * showing, so the pair does not flicker while the menu is open.
     */
    class ButtonHoverAdapter extends MouseAdapter {
        JButton button, button2;
        JPopupMenu popup;

        ButtonHoverAdapter(JButton button, JButton button2, JPopupMenu popup) {
            this.button = button;
            this.button2 = button2;
            this.popup = popup;
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            JButton btn = (JButton) e.getComponent();

            // Disabled buttons get no hover style.
            if (btn.isEnabled()) {
                applyButtonStyle(button, false);
                applyButtonStyle(button2, false);
            }
        }

        @Override
        public void mouseExited(MouseEvent e) {
            if (!popup.isShowing()) {
                applyButtonStyle(button, true);
                applyButtonStyle(button2, true);
            }
        }
    }

    class ButtonHighlightAdapter extends MouseAdapter {
        @Override
        public void mouseEntered(MouseEvent e) {
            JButton btn = (JButton) e.getComponent();

            if (btn.isEnabled()) {
                applyButtonStyle(btn, false);
            }
        }

        @Override
        public void mouseExited(MouseEvent e) {
            JButton btn = (JButton) e.getComponent();
            // The normal style is restored on exit even for disabled buttons.
            applyButtonStyle(btn, true);
        }
    }

    class LayoutSelectAction extends AbstractAction {
        private com.evdevel.ui.layout.Layout project;

        public LayoutSelectAction(com.evdevel.ui.layout.Layout project) {
            this.project = project;
            this.putValue(Action.NAME, this.project.getName());
        }

        public void actionPerformed(ActionEvent event) {
            // Layouts are compared by name; choosing the layout already in use does nothing. With
            // no current layout, any choice switches.
            if (currentLayout != null) {
                if (!project.getName().equals(currentLayout.getName())) {
                    switchLayout(project);
                }
            } else {
                switchLayout(project);
            }
        }
    }

    class UpdateMenuAction extends AbstractAction {
        public UpdateMenuAction() {
            putValue("Name", Message.Arg(resourceBundle, "update.menu"));
            putValue("ShortDescription", Message.Arg(resourceBundle, "update.menu"));
        }

        public void actionPerformed(ActionEvent e) {
            // The update dialog is not opened while the project is busy or locked.
            if (getProject().isBusy() || getProject().isLocked())
                return;
    		new com.evdevel.linkmanager.ui.dialogs.StepDialog(new com.evdevel.linkmanager.ui.dialogs.update.UpdatePanel(getProject()),true, null, Message.Arg(resourceBundle, "update.menu"), true,
                0, 0, 0, helpLayout, null);
        }
    }

    class ApplyUpdateAction extends AbstractAction {
        public ApplyUpdateAction() {
            putValue("Name", ViewSettings.applyUpdateLabel);
            putValue("ShortDescription", ViewSettings.applyUpdateLabel);

            putValue("SmallIcon", com.evdevel.ui.icons.Icons.applyIcon);
            putValue("TINY_ICON", com.evdevel.ui.icons.Icons.applyIcon);
        }

        public void actionPerformed(ActionEvent e) {
            getProject().applyUpdate();
        }
    }

    class LinkPagesAction extends AbstractAction {
        public LinkPagesAction() {
            putValue("Name", Message.Arg(Application.GetResourceBundle(), "gen.linkpages"));
        }

        public void actionPerformed(ActionEvent ev) {
            ShowLinkPage();
        }
    }

    class ManageUsersAction extends AbstractAction {
        public ManageUsersAction() {
            putValue("Name", Message.Arg(Application.GetResourceBundle(), "status.manager.menu") + "...");
        }

        public void actionPerformed(ActionEvent ev) {
            // The status manager dialog opens only with the required access right; otherwise the
            // access-denied message is shown.
            if (!AbstractApplication.HasRight(5)) {
                showAccessDenied();
                return;
            }

            new ProjectStatusDialog(getProject());
        }
    }

    class ExitAction extends AbstractAction {
        public ExitAction() {
            putValue("Name", Message.Arg(resourceBundle, "menu.exit"));
            putValue("ShortDescription", Message.Arg(resourceBundle, "menu.exit"));
            putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_DOWN_MASK));
            putValue("MnemonicKey", com.evdevel.util.StringUtils.toInteger(88));
        }

        public void actionPerformed(ActionEvent e) {
            // The menu item and its Ctrl+Q accelerator go through the same confirmation as any
            // other quit.
            QuitApplication();
        }
    }


}
