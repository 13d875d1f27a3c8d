/*
 * Builds two dialogs around one Project: a five-tab settings dialog for an existing project
 * (engines, queries, URLs, schedule, search parameters) and a four-page wizard for a new project
 * that ends with a name page. Both dialogs store their panels and their tab pane in the same
 * fields, and each show call rebuilds most of them, so the most recently built dialog owns them
 * and its button listeners read them when clicked. The selected tab index picks the help page
 * bound to the help button. The settings dialog saves its last tab in user preferences so
 * showSelectedDialog can reopen it there. Finishing the wizard checks the panels, hides the dialog
 * and loads the collected data into the target project.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectSettings;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LicenseManager;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.help.BadIDException;
import javax.help.HelpBroker;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ProjectWizard {

    /**
     * The project every panel edits; finishWizard reads its engine, query and URL lists and its
     * name to decide whether the wizard may close.
     */
    private final Project project;
    private final UserInterface userInterface;
    /**
     * Taken from the user interface once at construction and used to bind help IDs to whichever
     * help button is current.
     */
    private HelpBroker helpBroker;
    /**
     * Set only through setProject; when non-null, finishWizard loads the wizard's data into this
     * project instead of into project.
     */
    private Project loadedProject;
    private final ResourceBundle bundle;
    private final Logger logger;

    /**
     * Unlike the other panels, this one is built only when still null, so a panel prepared by
     * showUrlDialog, or left from an earlier dialog, is reused by the next dialog.
     */
    private UrlListPanel urlsPanel;
    private QueryPanel queriesPanel;
    private EnginesPanel enginesPanel;
    /**
     * The scheduler and parameters panels are only created by createProjectTabs, so they stay null
     * until the settings dialog has been shown; the OK handler checks for that.
     */
    private SchedulerPanel2 schedulerPanel;
    /**
     * Only created by createWizardTabs; finishWizard relies on it having been built.
     */
    private ProjectNamePanel projectNamePanel;
    private SearchDepthPanel parametersPanel;

    /**
     * Replaced each time a dialog is built; Back, Next, OK and the change listeners read the
     * selected index from whichever pane was built last.
     */
    private JTabbedPane tabbedPane;
    /**
     * Back and Next exist only in the wizard; the wizard's change listener toggles them.
     */
    private JButton backButton;
    private JButton nextButton;
    /**
     * One help button per dialog kind; setHelpPage and setWizardHelpPage bind to these fields, so
     * the button must be assigned before they run.
     */
    private JButton dialogHelpButton;
    private JButton wizardHelpButton;

    public ProjectWizard(
            Project project,
            UserInterface userInterface,
            ResourceBundle bundle,
            Logger logger) {
        this.project = project;
        this.userInterface = userInterface;
        this.helpBroker = this.userInterface.GetHelpBroker();
        this.logger = logger;
        this.bundle = bundle;
    }

    /**
     * The tab numbers passed by these methods follow the order in createProjectTabs: 0 engines, 1
     * queries, 2 URLs, 3 scheduler, 4 parameters.
     */
    public void showSearchEngines(Frame parent) {
        showProjectDialog(parent, 0);
    }

    public void showQueries(Frame parent) {
        showProjectDialog(parent, 1);
    }

    public void showUrls(Frame parent) {
        showProjectDialog(parent, 2);
    }

    public void showUrlDialog(Frame parent, String url) {
        // Built before the dialog so createProjectTabs finds it non-null and keeps this URL-seeded
        // panel instead of creating a default one.
        urlsPanel = new UrlListPanel(project, bundle, logger, url);
        showProjectDialog(parent, 2);
    }

    public void showSchedulerDialog(Frame parent) {
        showProjectDialog(parent, 3);
    }
    
    public void showProjectPrefs(Frame parent) {
        showProjectDialog(parent, 4);
    }

    /**
     * Reopens the tab last confirmed with OK, read from the key the OK handler writes; a missing
     * key gives 0, and an out-of-range value such as 7 falls to the default case and opens the
     * engines tab.
     */
    public void showSelectedDialog(Frame parent) {
        Preferences prefs = Preferences.userNodeForPackage(UserInterface.class);
        int selectedPanel = prefs.getInt("Selected Project Dialog", 0);
        switch (selectedPanel) {
        case 0:
            showSearchEngines(parent);
            break;
        case 1:
            showQueries(parent);
            break;
        case 2:
            showUrls(parent);
            break;
        case 3:
            showSchedulerDialog(parent);
            break;
        case 4:
            showProjectPrefs(parent);
            break;
        default:
            showSearchEngines(parent);
            break;
        }
    }

    public void setProject(Project project) {
        // Only records the target for finishWizard; the project field the panels edit stays the
        // same.
        this.loadedProject = project;
    }

    /**
     * Maps a settings tab index to its help ID, makes it current and binds it to dialogHelpButton;
     * indices outside 0 to 4 leave the help binding unchanged, and an unknown ID is logged rather
     * than thrown.
     */
    private void setHelpPage(int tab) {
        try {
            switch (tab) {
            case 0:
                helpBroker.setCurrentID("se");
                helpBroker.enableHelpOnButton(dialogHelpButton, "se", helpBroker.getHelpSet());
                break;

            case 1:
                helpBroker.setCurrentID("query");
                helpBroker.enableHelpOnButton(dialogHelpButton, "query", helpBroker.getHelpSet());
                break;

            case 2:
                helpBroker.setCurrentID("url");
                helpBroker.enableHelpOnButton(dialogHelpButton, "url", helpBroker.getHelpSet());
                break;

            case 3:
                helpBroker.setCurrentID("scheduler");
                helpBroker.enableHelpOnButton(dialogHelpButton, "scheduler", helpBroker.getHelpSet());
                break;

            case 4:
                helpBroker.setCurrentID("projectprefs");
                helpBroker.enableHelpOnButton(dialogHelpButton, "projectprefs", helpBroker.getHelpSet());
                break;
            }
        } catch (BadIDException bide) {
            logger.log(Level.SEVERE, LocalizedStrings.format(bundle, "help.itemnotfound"), bide);
        }
    }

    /**
     * Same mapping for the four wizard pages, bound to wizardHelpButton; page 3 is the project
     * name page rather than the scheduler.
     */
    private void setWizardHelpPage(int page) {
        try {
            switch (page) {
            case 0:
                helpBroker.setCurrentID("se1");
                helpBroker.enableHelpOnButton(wizardHelpButton, "se1", helpBroker.getHelpSet());
                break;

            case 1:
                helpBroker.setCurrentID("query1");
                helpBroker.enableHelpOnButton(wizardHelpButton, "query1", helpBroker.getHelpSet());
                break;

            case 2:
                helpBroker.setCurrentID("url1");
                helpBroker.enableHelpOnButton(wizardHelpButton, "url1", helpBroker.getHelpSet());
                break;

            case 3:
                helpBroker.setCurrentID("prjname");
                helpBroker.enableHelpOnButton(wizardHelpButton, "prjname", helpBroker.getHelpSet());
                break;
            }
        } catch (BadIDException bide) {
            logger.log(Level.SEVERE, LocalizedStrings.format(bundle, "help.itemnotfound"), bide);
        }
    }

    public void showNewProjectWizard(Frame parent) {
        JDialog wizardDialog = new EscapeDialog(parent, "New Project Wizard", true);
        // Closing the window runs the same exitIfNoProjects check as the Cancel button.
        wizardDialog.addWindowListener(new ProjectWizardCloseListener(this));

        JPanel dialogContent = new JPanel(new GridBagLayout());
        Insets padding = UserInterface.getPaddingInsets();
        dialogContent.setBorder(BorderFactory.createEmptyBorder(padding.top, padding.left, padding.bottom, padding.right));
        wizardDialog.setContentPane(dialogContent);
        GridBagConstraints constraint = new GridBagConstraints();

        // Create the wizard pages and add them to the tab
        tabbedPane = createWizardTabs(project, parent);
        // Attached after the tabs exist, so building them fires nothing here, and the buttons it
        // touches are created before the user can switch pages. Back is disabled on page 0 and
        // Next on page 3, which keeps the Next and Back handlers within indices 0 to 3.
        tabbedPane.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                int selectedTab = tabbedPane.getSelectedIndex();
                setWizardHelpPage(selectedTab);
                switch (selectedTab) {
                case 0:
                    backButton.setEnabled(false);
                    nextButton.setEnabled(true);
                    break;
                case 1:
                    backButton.setEnabled(true);
                    nextButton.setEnabled(true);
                    break;
                case 2:
                    backButton.setEnabled(true);
                    nextButton.setEnabled(true);
                    break;
                case 3:
                    backButton.setEnabled(true);
                    nextButton.setEnabled(false);
                    break;
                }
            }
        });

        constraint.gridx = 0;
        constraint.gridy = 0;
        constraint.gridwidth = 2;
        constraint.weightx = 1;
        constraint.weighty = 1;
        constraint.insets = new Insets(4, 4, 4, 4);
        constraint.fill = GridBagConstraints.BOTH;
        dialogContent.add(tabbedPane, constraint);

        wizardHelpButton = new JButton(LocalizedStrings.format(bundle, "button.help"));
        // Binds help for the first page directly, because the change listener runs only when the
        // selection changes.
        setWizardHelpPage(0);
        constraint.gridx = 0;
        constraint.gridy = 1;
        constraint.gridwidth = 1;
        constraint.weightx = 1;
        constraint.weighty = 0;
        constraint.fill = GridBagConstraints.NONE;
        constraint.anchor = GridBagConstraints.WEST;
        dialogContent.add(wizardHelpButton, constraint);

        // With the row count fixed at 1, GridLayout places all four wizard buttons in a single row
        // and ignores the column count.
        JPanel okcancelButtons = new JPanel(new GridLayout(1, 2, 8, 8));
        addWizardButtons(wizardDialog, okcancelButtons);
        constraint.gridx = 1;
        constraint.gridy = 1;
        constraint.weightx = 0;
        dialogContent.add(okcancelButtons, constraint);

        // Packing first gives the preferred width, which sizeDialog keeps while it replaces the
        // height.
        wizardDialog.pack();
        sizeDialog(wizardDialog);
        wizardDialog.setLocationRelativeTo(parent);
        wizardDialog.show();

    }

    /**
     * Keeps the width computed by pack and forces a fixed height of 370 pixels for both dialogs.
     */
    private void sizeDialog(JDialog dialog) {
        int width, height;
        Toolkit.getDefaultToolkit();
        width = dialog.getSize().width;
        height = 370;

        dialog.setSize(new Dimension(width, height));
    }

    private void finishWizard(JDialog wizardDialog) {
        // The engines panel may refuse its input, in which case nothing else is applied and the
        // wizard stays open. The other panels then push their edits into the project so the checks
        // below see the current lists and name.
        if (!enginesPanel.applyEngines()) return;
        queriesPanel.refreshQueries();
        urlsPanel.applyChanges();
        projectNamePanel.saveName();

        ArrayList searchEngines = project.GetSearchEngineNames();
        ArrayList projectQueries = project.GetQueries();
        ArrayList clientUrls = project.GetClientURLs();

        // test for mandatory panels
        if (searchEngines.isEmpty() || projectQueries.isEmpty() || clientUrls.isEmpty()) {
            int msgType = JOptionPane.WARNING_MESSAGE;
            String message = LocalizedStrings.format(bundle, "project.dialog.warning.text1");
            String title = LocalizedStrings.format(bundle, "project.dialog.warning.title");
            JOptionPane.showMessageDialog(userInterface.getFrame(), message, title, msgType);
            return;
        }

        // test if project name is empty
        if (project.GetName().length() == 0) {
            int msgType = JOptionPane.WARNING_MESSAGE;
            String message = LocalizedStrings.format(bundle, "project.dialog.warning.text2");
            String title = LocalizedStrings.format(bundle, "project.dialog.warning.title");
            JOptionPane.showMessageDialog(userInterface.getFrame(), message, title, msgType);
            return;
        }

        // test if project name exists
        if (projectNamePanel.isNameTaken()) {
            String message = LocalizedStrings.format(bundle, "project.dialog.warning.text");
            String title = LocalizedStrings.format(bundle, "project.dialog.warning.title");
            int okCancel = JOptionPane.showConfirmDialog(userInterface.getFrame(), message, title, JOptionPane.YES_NO_OPTION);
            if (okCancel != JOptionPane.YES_OPTION) return;
            else project.DeleteProject(projectNamePanel.getName());
        }

        // Hidden only after every check has passed.
        wizardDialog.setVisible(false);

        // Without a project set through setProject, the project loads its own collected data.
        if (loadedProject != null) {
            loadedProject.LoadProjectData(project);
        } else {
            project.LoadProjectData(project);
        }

        // Runs after the wizard is hidden and the data is loaded.
        offerCustomTemplates();

    }

    /**
     * Does nothing without a professional license. Otherwise it saves three templates from one
     * ProjectSettings: the first with the constructor's values, the second after setThreads(1) and
     * the third after setThreads(2), so each save must follow its setThreads call.
     */
    private void offerCustomTemplates() {
        
        if (! LicenseManager.isProfessional()) return;
        
        // save a custom template for each report set
        ProjectSettings spawner = new ProjectSettings(
                project, logger, bundle, true, true, true, 0, 0,
                0, false, false, true, true, null, null);

        spawner.saveTemplate(LocalizedStrings.format(bundle, "pref.custom.template.cr"));

        spawner.setThreads(1);

        spawner.saveTemplate(LocalizedStrings.format(bundle, "pref.custom.template.ts"));

        spawner.setThreads(2);

        spawner.saveTemplate(LocalizedStrings.format(bundle, "pref.custom.template.ov"));
    }

    private void addWizardButtons(JDialog wizardDialog, JPanel buttonPanel) {

        backButton = new JButton(LocalizedStrings.format(bundle, "button.back"));
        backButton.setEnabled(false);

        backButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Moves one page back; Back is disabled on page 0, so the index does not go below
                // 0.
                int tabCount = tabbedPane.getSelectedIndex();
                tabbedPane.setSelectedIndex(--tabCount);
            }
        });
        buttonPanel.add(backButton);

        nextButton = new JButton(LocalizedStrings.format(bundle, "button.next"));
        nextButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Moves one page forward; Next is disabled on page 3, so the index does not pass
                // the last page.
                int tabCount = tabbedPane.getSelectedIndex();
                tabbedPane.setSelectedIndex(++tabCount);
            }
        });
        buttonPanel.add(nextButton);

        JButton buttonOK = new JButton(LocalizedStrings.format(bundle, "button.ok"));
        buttonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // finishWizard may return with the dialog still visible when a check fails.
                finishWizard(wizardDialog);
            }
        });
        buttonPanel.add(buttonOK);

        JButton buttonCancel = new JButton(LocalizedStrings.format(bundle, "button.cancel"));
        buttonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                wizardDialog.setVisible(false);
                // Hiding the wizard without finishing ends the application if no projects exist
                // yet.
                exitIfNoProjects();
            }
        });
        buttonPanel.add(buttonCancel);
    }

    /**
     * Terminates the JVM with status 0 when the project reports no saved projects; reached from
     * the wizard's Cancel button and from closing its window.
     */
    final void exitIfNoProjects() {
        if (project.GetProjects().isEmpty()) {
            System.exit(0);
        }
    }

    /**
     * Lays out the settings dialog like the wizard, with five tabs and only OK and Cancel. The
     * requested tab is selected before the change listener is attached, so the initial help
     * binding is made by the explicit setHelpPage call below.
     */
    private JDialog showProjectDialog(Frame parent, int tab) {
        JDialog dialog = new EscapeDialog(parent, LocalizedStrings.format(bundle, "prjset.button"), true);

        JPanel dialogContent = new JPanel(new GridBagLayout());
        Insets padding = UserInterface.getPaddingInsets();
        dialogContent.setBorder(BorderFactory.createEmptyBorder(padding.top, padding.left, padding.bottom, padding.right));
        dialog.setContentPane(dialogContent);
        GridBagConstraints constraint = new GridBagConstraints();

        // the tabbed panels
        tabbedPane = createProjectTabs(project, dialog);
        tabbedPane.setSelectedIndex(tab);

        tabbedPane.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent ce) {
                // this will change the help page
                setHelpPage(tabbedPane.getSelectedIndex());
            }
        });

        constraint.gridx = 0;
        constraint.gridy = 0;
        constraint.gridwidth = 2;
        constraint.weightx = 1;
        constraint.weighty = 1;
        constraint.insets = new Insets(4, 4, 4, 4);
        constraint.fill = GridBagConstraints.BOTH;
        dialogContent.add(tabbedPane, constraint);

        dialogHelpButton = new JButton(LocalizedStrings.format(bundle, "button.help"));
        setHelpPage(tab);
        constraint.gridx = 0;
        constraint.gridy = 1;
        constraint.gridwidth = 1;
        constraint.weightx = 1;
        constraint.weighty = 0;
        constraint.fill = GridBagConstraints.NONE;
        constraint.anchor = GridBagConstraints.WEST;
        dialogContent.add(dialogHelpButton, constraint);

        // OK and cancel buttons
        JPanel okcancelButtons = new JPanel(new GridLayout(1, 2, 8, 8));
        addProjectButtons(dialog, okcancelButtons);
        constraint.gridx = 1;
        constraint.gridy = 1;
        constraint.weightx = 0;
        dialogContent.add(okcancelButtons, constraint);

        dialog.pack();
        sizeDialog(dialog);
        dialog.setLocationRelativeTo(parent);
        dialog.show();

        return dialog;
    }

    private void addProjectButtons(final JDialog dialog, JPanel buttonPanel) {
        JButton buttonOK = new JButton(LocalizedStrings.format(bundle, "button.ok"));
        buttonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Captured before applying, then stored in preferences so showSelectedDialog
                // reopens this tab.
                int currentPanel = tabbedPane.getSelectedIndex();

                if (schedulerPanel != null) {
                    // Scheduler and engine validation can each keep the dialog open. The
                    // parameters are saved before the engine check, so they stay saved even if
                    // that check then fails.
                    if (!schedulerPanel.applySchedule()) return;
                }
                
                if (parametersPanel != null) {
                    parametersPanel.savePreferences();
                }

                if (enginesPanel != null) {
                    if (!enginesPanel.applyEngines()) return;
                }
                
                // From here on nothing can stop the dialog from closing; the remaining panels are
                // applied and the project is saved.
                dialog.setVisible(false);

                if (queriesPanel != null) {
                    queriesPanel.refreshQueries();
                }

                if (urlsPanel != null) {
                    urlsPanel.applyChanges();
                }
                
                Preferences prefs = Preferences.userNodeForPackage(UserInterface.class);
                prefs.putInt("Selected Project Dialog", currentPanel);
                // Records the report selected in the user interface, then writes the project.
                project.SaveSelected(userInterface.GetSelectedReport());
                project.SaveProject();
            }
        });
        buttonPanel.add(buttonOK);
        JButton buttonCancel = new JButton(LocalizedStrings.format(bundle, "button.cancel"));
        buttonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Hides the dialog without calling any panel's apply or save method.
                dialog.setVisible(false);
            }
        });
        buttonPanel.add(buttonCancel);
    }

    /**
     * The tab order fixes the indices used by the show methods, setHelpPage and the saved
     * preference. The scheduler panel also receives the dialog and the tab pane.
     */
    private JTabbedPane createProjectTabs(Project project, JDialog parent) {
        JTabbedPane tabPane = new JTabbedPane();

        // add search engines panel
        enginesPanel = new EnginesPanel(project, userInterface, bundle, logger, false);
        tabPane.addTab(LocalizedStrings.format(bundle, "projectdialog.engines"), enginesPanel.createPanel());

        // add project query panel
        queriesPanel = new QueryPanel(project, bundle, logger, false);
        tabPane.addTab(LocalizedStrings.format(bundle, "projectdialog.queries"), queriesPanel.createPanel());

        // add site URL panel
        if (urlsPanel == null) {
            urlsPanel = new UrlListPanel(project, bundle, logger);
        }
        tabPane.addTab(LocalizedStrings.format(bundle, "projectdialog.urls"), urlsPanel.createPanel());

        // add scheduler panel
        schedulerPanel = new SchedulerPanel2(project, helpBroker, bundle, logger, parent, tabPane, false);
        tabPane.addTab(LocalizedStrings.format(bundle, "projectdialog.scheduler"), schedulerPanel.createPanel());

        // add parameters panel
        parametersPanel = new SearchDepthPanel(project, bundle, logger);
        tabPane.addTab(LocalizedStrings.format(bundle, "projectdialog.parameters"), parametersPanel.buildPanel());
        
        return tabPane;
    }

    /**
     * Builds the four wizard pages; the change listener and setWizardHelpPage assume exactly these
     * indices, with the name page last at 3.
     */
    private JTabbedPane createWizardTabs(Project project, Frame parent) {
        JTabbedPane tabPane = new JTabbedPane();
        // add search engines panel
        enginesPanel = new EnginesPanel(project, userInterface, bundle, logger, true);
        tabPane.addTab(LocalizedStrings.format(bundle, "projectdialog.engines"), enginesPanel.createPanel());
 
        // add project query panel
        queriesPanel = new QueryPanel(project, bundle, logger, true);
        tabPane.addTab(LocalizedStrings.format(bundle, "projectdialog.queries"), queriesPanel.createPanel());

        // add site URL panel
        if (urlsPanel == null) {
            urlsPanel = new UrlListPanel(project, bundle, logger);
        }
 
        tabPane.addTab(LocalizedStrings.format(bundle, "projectdialog.urls"), urlsPanel.createPanel());

        // add project name panel
        projectNamePanel = new ProjectNamePanel(project);
        tabPane.addTab(LocalizedStrings.format(bundle, "projectdialog.projectname"), projectNamePanel.createPanel());
 
        return tabPane;
    }

}
